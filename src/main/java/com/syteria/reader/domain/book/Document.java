package com.syteria.reader.domain.book;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An open book as the reading page sees it: ranges (pages) and positions in it, its table of
 * contents, search, and the drawables of its pages. PagedBook is the EPUB implementation.
 * Listeners hear the book's life (BookListener) and its pages (PageDrawableListener).
 */
public abstract class Document {

	/** Hears the document's life; called on the main thread. */
	protected final CopyOnWriteArrayList<BookListener> listeners = new CopyOnWriteArrayList<BookListener>();
	/** Hears pages opened (laid out) and closed (rendered). */
	protected final CopyOnWriteArrayList<PageDrawableListener> pageListeners = new CopyOnWriteArrayList<PageDrawableListener>();
	/** Renders page tiles in the background. */
	protected final TileCache layoutHelper = new TileCache();
	/** The font file the body text uses unless the layout names another. */
	protected final File defaultFont;

	private final String path;
	private final InheritableThreadLocal<Boolean> owner = new InheritableThreadLocal<Boolean>();
	private volatile boolean closed;

	/**
	 * @param path the book file's uri
	 * @param fontUri the uri of the default font file
	 */
	protected Document(String path, String fontUri) {
		this.path = path;
		this.defaultFont = new File(Uri.parse(fontUri).getPath());
		owner.set(Boolean.TRUE);
	}

	/**
	 * Whether the calling thread may use the document: the thread that created it, or a thread that
	 * thread (or one of those) started afterwards.
	 */
	protected final boolean isOwnerThread() {
		return Boolean.TRUE.equals(owner.get());
	}

	public File getFile() {
		return new File(Uri.parse(path).getPath());
	}

	public void addBookListener(BookListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void addListener(PageDrawableListener listener) {
		pageListeners.addIfAbsent(listener);
	}

	public void removeListener(PageDrawableListener listener) {
		pageListeners.remove(listener);
	}

	/** The bytes of page tiles kept rendered. */
	public void setCacheLimit(int bytes) {
		layoutHelper.setMaxBytes(bytes);
	}

	/** Stops loading and laying out; listeners hear onClosed once the book is released. */
	public void close() {
		closed = true;
		cancel();
	}

	public boolean isClosed() {
		return closed;
	}

	/** An opened book has a reading position and reading time to keep when it closes. */
	public boolean isDirty() {
		return isOpen();
	}

	/** Keeps what the document worked out (the page layout) for the next opening. */
	public abstract void save();

	// ---- ranges and positions

	public abstract BookRange rangeTo(long pageIndex);

	public abstract BookRange locateTarget(TilePage position);

	public abstract BookRange normalizeRange(BookRange range);

	public abstract BookRange startOfRange(BookRange range);

	public abstract BookRange nextRange(BookRange range);

	public abstract BookRange previousRange(BookRange range);

	public abstract BookRange lastRange();

	public abstract BookRange shiftRange(BookRange range, int pages);

	public abstract boolean isAtStart(BookRange range);

	public abstract boolean isAtEnd(BookRange range);

	public abstract long measureRange(BookRange range);

	public abstract long measureLocation(TilePage position);

	public abstract Tile resolveAnchor(Tile tile);

	public abstract boolean enqueueAnchor(Tile tile);

	public abstract Segment createSelection(Leaf start, Leaf end);

	public abstract Segment createEmptySelection();

	// ---- the book

	public abstract TocNavigator getToc();

	public abstract ChapterIndex getFrames();

	public abstract long getPageCount();

	public abstract long getChapterCount();

	/** The text of a stretch of the book. */
	public abstract String getText(Segment segment);

	public abstract float getProgress();

	public abstract PageDirection getWritingDirection();

	public abstract boolean hasAudio();

	public abstract boolean isOpen();

	public abstract boolean isCancelled();

	public abstract void cancel();

	public abstract void awaitReady();

	public abstract int getLastTaskStatus();

	// ---- layout and pages

	public abstract StyleConfig getSettings();

	public abstract void setStyle(StyleConfig style);

	public abstract LayoutSettings getCurrentLocation();

	/** Lays the book out as the reading page asks. */
	public abstract void setSettings(BookSettings settings);

	/** Lays the book out again with other settings (page size, font, spacing). */
	public abstract void seekTo(LayoutSettings settings);

	public abstract PageDrawable createTask(BookRange range, StyleConfig style);

	// ---- search

	public abstract SearchResult search(TilePage from, String query, int maxResults);

	public abstract SearchResult searchMore(SearchResult previous, int maxResults);
}
