// Stand-in for the org.geometerplus reader engine (not available): the text view of a book with
// the reader's selection, the book's notes drawn in their styles and looked-up words marked.
package org.geometerplus.fbreader.reader;

import java.util.ArrayList;
import java.util.List;

import org.galvovik.position.PositionStore;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.selection.TextSelection;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.text.view.ZLTextView;

public class ReaderView extends ZLTextView {
	private static final String DELIMITERS = " \t，。！？；：、,.!?;:\"“”‘’（）()《》";

	private final ReaderApp app;
	private TextPosition selectionStart;
	private TextPosition selectionEnd;
	private long selectedNoteId = -1;
	private final List<Bookmark> notes = new ArrayList<Bookmark>();
	private final List<DictionaryHighlighting> highlightings = new ArrayList<DictionaryHighlighting>();

	ReaderView(ReaderApp app) {
		super(app.getContext());
		this.app = app;
	}

	public String getSelectedText() {
		if (selectionStart == null) {
			return "";
		}
		final StringBuilder text = new StringBuilder();
		for (int p = selectionStart.getParagraphIndex(); p <= selectionEnd.getParagraphIndex(); p++) {
			final String paragraph = model.getParagraph(p);
			final int from = p == selectionStart.getParagraphIndex() ? selectionStart.getElementIndex() : 0;
			final int to = p == selectionEnd.getParagraphIndex() ? selectionEnd.getElementIndex() : paragraph.length();
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(paragraph, Math.min(from, paragraph.length()), Math.min(to, paragraph.length()));
		}
		return text.toString();
	}

	public TextSelection getSelection() {
		return selectionStart == null ? null : new TextSelection(getSelectedText());
	}

	public TextPosition getSelectionStartPosition() {
		return selectionStart;
	}

	public TextPosition getSelectionEndPosition() {
		return selectionEnd;
	}

	public int getSelectionStartY() {
		return selectionStart == null ? 0 : yOf(selectionStart, false);
	}

	public int getSelectionEndY() {
		return selectionEnd == null ? 0 : yOf(selectionEnd, true);
	}

	public int getSelectedWordCount() {
		final String text = getSelectedText().trim();
		return text.length() == 0 ? 0 : text.split("\\s+").length;
	}

	/** The id of the note the selection was made from, or -1. */
	public long getSelectedNoteId() {
		return selectedNoteId;
	}

	public boolean hasSelection() {
		return selectionStart != null;
	}

	@Override
	public void clearSelection() {
		selectionStart = null;
		selectionEnd = null;
		selectedNoteId = -1;
	}

	public void addHighlighting(DictionaryHighlighting highlighting) {
		highlightings.add(highlighting);
	}

	public void select(TextPosition start, TextPosition end) {
		highlightings.clear();
		selectedNoteId = -1;
		selectionStart = start;
		selectionEnd = end;
	}

	/** Selects the word or clause under a point, up to the nearest space or punctuation. */
	public boolean selectAt(float x, float y) {
		final TextPosition at = positionAt(x, y);
		if (at == null) {
			return false;
		}
		final String text = model.getParagraph(at.getParagraphIndex());
		int from = at.getElementIndex();
		int to = from + 1;
		while (from > 0 && DELIMITERS.indexOf(text.charAt(from - 1)) < 0) {
			from--;
		}
		while (to < text.length() && DELIMITERS.indexOf(text.charAt(to)) < 0) {
			to++;
		}
		select(new TextPosition(at.getParagraphIndex(), from, 0), new TextPosition(at.getParagraphIndex(), Math.min(to, text.length()), 0));
		return true;
	}

	/** Moves the selection's end (or its start, for a point before it) to a point. */
	public void extendSelectionTo(float x, float y) {
		final TextPosition at = positionAt(x, y);
		if (at == null || selectionStart == null) {
			return;
		}
		if (at.compareTo(selectionStart) < 0) {
			selectionStart = at;
		} else {
			selectionEnd = new TextPosition(at.getParagraphIndex(), at.getElementIndex() + 1, 0);
		}
	}

	/** Selects the passage of a note, so that actions on the selection act on that note. */
	public void selectNote(Bookmark note) {
		select(new TextPosition(note.ParagraphIndex, note.ElementIndex, note.CharIndex),
				new TextPosition(note.EndParagraphIndex, note.EndElementIndex, 0));
		selectedNoteId = note.getMyId();
	}

	/** The note whose passage is under a point, or null. */
	public Bookmark noteAt(float x, float y) {
		final TextPosition at = positionAt(x, y);
		if (at != null) {
			for (Bookmark note : notes) {
				if (at.compareTo(new TextPosition(note.ParagraphIndex, note.ElementIndex, 0)) >= 0
						&& at.compareTo(new TextPosition(note.EndParagraphIndex, note.EndElementIndex, 0)) < 0) {
					return note;
				}
			}
		}
		return null;
	}

	/** Reads the book's notes from the library again. */
	public void refreshHighlightings() {
		notes.clear();
		notes.addAll(LibraryAccess.getInstance().notes(null));
	}

	private static int styleColor(String style) {
		switch (style) {
			case "1": return 0x80FFEB3B;
			case "2": return 0x8066BB6A;
			case "3": return 0x8042A5F5;
			case "4": return 0x80EC407A;
			case "11": return 0xFFE53935;
			case "13": return 0xFF43A047;
			case "14": return 0xFF1E88E5;
			default: return 0xFFFB8C00;
		}
	}

	@Override
	protected List<Region> regions() {
		final List<Region> regions = new ArrayList<Region>();
		for (Bookmark note : notes) {
			regions.add(new Region(new TextPosition(note.ParagraphIndex, note.ElementIndex, 0),
					new TextPosition(note.EndParagraphIndex, note.EndElementIndex, 0),
					styleColor(note.Style), note.Style.length() > 1));
		}
		for (DictionaryHighlighting h : highlightings) {
			regions.add(new Region(h.start, h.end, 0x60FF9800, false));
		}
		if (selectionStart != null) {
			regions.add(new Region(selectionStart, selectionEnd, 0x603F51B5, false));
		}
		return regions;
	}

	@Override
	protected boolean startsChapter(int paragraph) {
		final TocTree chapter = app.chapterOf(paragraph);
		return chapter != null && chapter.getReference().ParagraphIndex == paragraph;
	}

	@Override
	protected String titleAt(int paragraph) {
		final TocTree chapter = app.chapterOf(paragraph);
		return chapter == null ? "" : PositionStore.titleOf(chapter);
	}

	@Override
	protected int backgroundColor() {
		return app.presets.backgroundColor();
	}

	@Override
	protected int textColor() {
		return app.presets.textColor();
	}
}
