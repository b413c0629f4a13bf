package com.syteria.reader.domain.epub;

import android.text.TextUtils;

import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.epublib.QzeBook;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Box;
import com.syteria.reader.domain.book.Leaf;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place in an EPUB: chapter, paragraph in the chapter and atom (character) in the paragraph. A
 * position read back from storage also carries the book revision, the chapter's id and its byte
 * offset, so it can be matched to the chapter again (attachTo). Once located, owner and pageIndex
 * say on which page of which layout it lies.
 */
public class BookPosition extends Leaf {

	private long chapter;
	private final long paragraph;
	private final long atom;
	private final String revision;
	private final String chapterId;
	private final long byteOffset;
	private final String kernel;
	private boolean attached;

	public LayoutTask owner;
	public long pageIndex = -1;

	public BookPosition(long chapter, long paragraph, long atom) {
		this(chapter, paragraph, atom, "", "", 0, "");
		attached = true;
	}

	public BookPosition(long chapter, long paragraph, long atom, String revision, String chapterId, long byteOffset,
			String kernel) {
		this.chapter = chapter;
		this.paragraph = paragraph;
		this.atom = atom;
		this.revision = revision == null ? "" : revision;
		this.chapterId = chapterId == null ? "" : chapterId;
		this.byteOffset = byteOffset;
		this.kernel = kernel == null ? "" : kernel;
	}

	public long getChapter() {
		return chapter;
	}

	public long getParagraph() {
		return paragraph;
	}

	public long getAtom() {
		return atom;
	}

	/** The page of its chapter the position was located on, -1 before. */
	public long getOffset() {
		return pageIndex;
	}

	public boolean isComplete() {
		return chapter >= 0;
	}

	public QzFlowPosition toFlowPosition(QzeBook book) {
		return new QzFlowPosition(chapter, paragraph, atom);
	}

	/** Matches a stored position to the book: its chapter is found again by the chapter's id. */
	public void attachTo(QzeBook book) {
		if (attached)
			return;
		attached = true;
		if (TextUtils.isEmpty(chapterId) || chapterId.equals(book.getChapterId(chapter)))
			return;
		for (long i = 0; i < book.getChapterCount(); i++) {
			if (chapterId.equals(book.getChapterId(i))) {
				chapter = i;
				return;
			}
		}
	}

	// ---- order

	private int compareTo(TilePage other) {
		BookPosition o = (BookPosition) other;
		if (chapter != o.chapter)
			return chapter < o.chapter ? -1 : 1;
		if (paragraph != o.paragraph)
			return paragraph < o.paragraph ? -1 : 1;
		if (atom != o.atom)
			return atom < o.atom ? -1 : 1;
		return 0;
	}

	@Override
	public boolean isBefore(TilePage other) {
		return compareTo(other) < 0;
	}

	@Override
	public boolean isAfter(TilePage other) {
		return compareTo(other) > 0;
	}

	/** Whether a page that starts here reaches the given page start (it starts no later). */
	public boolean containsPage(TilePage page) {
		return isBeforeOrEqual(page);
	}

	public boolean isInsidePage(TilePage page) {
		return isAfterOrEqual(page);
	}

	// ---- Tile

	@Override
	public boolean isPending() {
		return !attached;
	}

	@Override
	public boolean isLoading() {
		return isComplete();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isFailed() {
		return true;
	}

	@Override
	public boolean isDrawn() {
		return true;
	}

	@Override
	public boolean isCached() {
		return false;
	}

	@Override
	public boolean isInside(Tile other) {
		if (other instanceof Box)
			return ((Box) other).containsPoint(this);
		if (other instanceof BookRange)
			return ((BookRange) other).containsPage(this);
		return false;
	}

	@Override
	public boolean contains(Tile other) {
		return equals(other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BookPosition && compareTo((BookPosition) o) == 0;
	}

	@Override
	public int hashCode() {
		return (int) (chapter * 31 * 31 + paragraph * 31 + atom);
	}

	// ---- stored form

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("chapter_index", chapter).put("para_index", paragraph).put("atom_index", atom)
					.put("revision", revision).put("chapter_id", chapterId).put("byte_offset", byteOffset)
					.put("kernel", kernel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static BookPosition fromJson(JSONObject json) {
		return new BookPosition(json.optLong("chapter_index"), json.optLong("para_index"), json.optLong("atom_index"),
				json.optString("revision"), json.optString("chapter_id"), json.optLong("byte_offset"),
				json.optString("kernel"));
	}

	public String getRawPosition() {
		return toJson().toString();
	}

	public static BookPosition parse(String raw) {
		try {
			return fromJson(new JSONObject(raw));
		} catch (JSONException e) {
			return new BookPosition(0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return chapter + ":" + paragraph + ":" + atom;
	}
}
