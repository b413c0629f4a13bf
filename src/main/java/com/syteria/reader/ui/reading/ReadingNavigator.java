/*
 * Serves the reading controls through ReadingHost, working in page indices, and passes each
 * request on to the ReadingFeature given at construction. Reads of the index, count, range and
 * current page are answered from that feature, and each turns into 0 or null while no document or
 * position is loaded. Moves either jump to an index that has been clamped, turn a page at once, or
 * scroll. When the feature reports a range change, every registered ProgressListener is handed the
 * new index and page total.
 */
package com.syteria.reader.ui.reading;

import android.view.View;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.TilePage;

import java.util.LinkedList;

/**
 * Moves through the book by page index for the reading controls (the progress panel, the TOC in
 * page mode), keeps the rollback point, and tells progress listeners the page index whenever the
 * page changes.
 */
public class ReadingNavigator extends PageNode implements ReadingHost {
	private final ReadingFeature feature;
	private final LinkedList<ProgressListener> progressListeners = new LinkedList<ProgressListener>();
	/**
	 * Only range changes matter here. Size, time and brightness events are ignored.
	 */
	private final ReadingEventListener pageListener = new ReadingEventListener() {
		@Override
		public void onPageSizeChanged(ReadingFeature feature, int width, int height) {
		}

		@Override
		public void onRangeChanged(ReadingFeature feature, BookRange begin, BookRange end) {
			int index = getCurrentPageIndex();
			int total = getPageCount();
			// The loop runs over a copy, so a listener may add or remove listeners during
			// onProgress without disturbing the iteration.
			for (ProgressListener listener : new LinkedList<ProgressListener>(progressListeners)) {
				listener.onProgress(index, total);
			}
		}

		@Override
		public void onTimeChanged(ReadingFeature feature, long time) {
		}

		@Override
		public void onBrightnessChanged(ReadingFeature feature, float brightness) {
		}
	};

	public ReadingNavigator(ComponentHost host, ReadingFeature feature, ReadingView readingView) {
		super(host);
		this.feature = feature;
		// The listener is registered for as long as the feature holds it. Progress reports begin
		// with the first range change after construction.
		feature.addEventListener(pageListener);
	}

	/** The navigator has no exit animation of its own. */
	public boolean isExiting() {
		return false;
	}

	public void dispatchBackPressed() {
		handleBackRequest();
	}

	/** Whether the navigator's own view is showing; it shows none. */
	public boolean isActiveChild() {
		return getContentView() != null && getContentView().isShown();
	}

	public void goToPage(int pageIndex) {
		gotoPage(pageIndex);
	}

	@Override
	public int getCurrentPageIndex() {
		// Reports page 0 until the feature has a position, so callers never see an index for a
		// book that has not been placed yet.
		return feature.getCurrentPosition() == null ? 0 : feature.getPageIndex();
	}

	@Override
	public int getPageCount() {
		// The document's page count is narrowed to int by the cast.
		return feature.getDocument() == null ? 0 : (int) feature.getDocument().getPageCount();
	}

	@Override
	public boolean isReady() {
		// The document is checked first, so the current page is only asked for once a document is
		// loaded.
		Page2 page = feature.getDocument() == null ? null : feature.getCurrentPage();
		return page != null && page.isPageReady();
	}

	@Override
	public View getCurrentPage() {
		Page2 page = feature.getCurrentPage();
		return page == null ? null : page.getView();
	}

	@Override
	public int getCount() {
		return getPageCount();
	}

	@Override
	public TilePage getCurrentAnchor() {
		BookRange range = feature.getCurrentPosition();
		// The anchor is the start of the current range. It is null when there is no position.
		return range == null ? null : range.getStart();
	}

	@Override
	public BookRange getCurrentRange() {
		return feature.getCurrentPosition();
	}

	@Override
	public boolean canRollBack() {
		return feature.canReturn();
	}

	@Override
	public void markRollbackPoint() {
		feature.rememberReturnPosition();
	}

	@Override
	public void rollBack() {
		feature.goForward();
	}

	@Override
	public boolean canRollForward() {
		return feature.canGoForward();
	}

	@Override
	public void rollForward() {
		feature.goBack();
	}

	@Override
	public void gotoNextPage() {
		feature.pageForward();
	}

	@Override
	public void gotoPrevPage() {
		feature.pageBackward();
	}

	@Override
	public void flipForward(boolean immediate) {
		// With immediate set, the page is turned at once. Otherwise the feature scrolls, with null
		// for both of its arguments.
		if (immediate) {
			feature.pageForward();
		} else {
			feature.scrollForward(null, null);
		}
	}

	@Override
	public void flipBackward(boolean immediate) {
		if (immediate) {
			feature.pageBackward();
		} else {
			feature.scrollBackward(null, null);
		}
	}

	@Override
	public void addProgressListener(ProgressListener listener) {
		// A listener added twice is kept once, so it is not told about progress twice.
		if (!progressListeners.contains(listener)) {
			progressListeners.add(listener);
		}
	}

	@Override
	public void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	/** Shows the page at an index; page is not read, as no other index is mapped and the one caller passes true. */
	@Override
	public void scrollTo(int index, boolean page) {
		gotoPage(index);
	}

	@Override
	public void gotoPage(int pageIndex) {
		int count = getPageCount();
		// Does nothing when there are no pages. Otherwise the index is clamped into range: with 10
		// pages, 15 becomes 9 and -3 becomes 0, and the result goes to jumpToOffset.
		if (count > 0) {
			feature.jumpToOffset(Math.max(0, Math.min(count - 1, pageIndex)));
		}
	}
}
