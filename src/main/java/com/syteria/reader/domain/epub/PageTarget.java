package com.syteria.reader.domain.epub;

/**
 * Where a requested range lies once the typesetter has located it: the chapter and the page in
 * it. atStart/atEnd mark a range clamped to the first or last page of the book.
 */
public class PageTarget {
	public long chapterIndex = -1;
	public long pageIndex = -1;
	public boolean atStart;
	public boolean atEnd;
	private volatile boolean located;
	private volatile boolean cancelled;

	/** Requests are taken in the order they came. */
	public boolean isReady() {
		return true;
	}

	public boolean isLocated() {
		return located;
	}

	/** Publishes chapterIndex and pageIndex. */
	public void commit() {
		located = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}
}
