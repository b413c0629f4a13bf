package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syteria.core.ui.BaseGridAdapter;
import com.syteria.core.ui.ItemsView;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.core.ui.ScrollDetector;

import java.util.ArrayList;

/**
 * The page engine: pages built by a {@link PageAdapter} around a current page anchor, shown in a
 * scrolling cells view. Subclasses choose the cells (buildAdapter, buildCellsView) and how a flip
 * moves them (flipForward, flipBackward, resetAnchor).
 */
public abstract class PagesView extends FrameLayout {

	/** The order pages follow on screen. */
	public static enum PageFlow {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT,
		TOP_TO_BOTTOM
	}

	/** How a page turn looks. */
	public static enum FlipEffect {
		TRANSLATE,
		OVERLAP,
		GRADIENT,
		NONE
	}

	/** Points at a page; offset gives the page that many pages away. */
	public static interface PageLocator {
		PageLocator offset(int offset);
	}

	/** One page: where it is, its view, and the parts of it that are drawn. */
	public static interface PageSlot {
		PageLocator getLocator();

		View getView();

		default boolean isPageReady() {
			return true;
		}

		default boolean isFlat() {
			return true;
		}

		default void applyBounds(Rect bounds) {
		}

		default Rect clipRect(Rect rect) {
			return rect;
		}

		default Rect expandRect(Rect rect) {
			return rect;
		}
	}

	/** What builds pages is handed: it hears when a page has finished opening. */
	public static interface PageLayout {
		void onPageReady(PageSlot page);
	}

	public static interface OnPageChangeListener {
		default void onCurrentPageChanged(PagesView view, PageSlot oldPage, PageSlot newPage) {
			onPageChanged(view, oldPage, newPage);
		}

		default void onPageChanged(PagesView view, PageSlot oldPage, PageSlot newPage) {
		}
	}

	public static interface OnPageBroadcastListener {
		void onPageAttached(PagesView view, PageSlot slot);

		void onPageDetached(PagesView view, PageSlot slot);

		void onFirstPage(PagesView view);

		void onLastPage(PagesView view);
	}

	/** Builds the page at a locator and tells the first and last page. */
	public abstract static class PageAdapter {
		private PagesView pagesView = null;

		protected abstract PageSlot createPage(PageLayout holder, PageLocator locator, View convertView, ViewGroup parent);

		protected abstract boolean isFirstPage(PageSlot slot);

		protected abstract boolean isLastPage(PageSlot slot);

		/** The view of a page for views that show pages as plain items; none by default. */
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		/** Every page must be built again. */
		public void invalidateItems() {
			if (pagesView != null) {
				pagesView.getProxyAdapter().notifyDataChanged(3);
			}
		}
	}

	/** The items adapter of the cells view, building its pages through the page adapter. */
	public abstract class PageCellAdapter extends BaseGridAdapter {
		public abstract int getCount();

		public abstract View getView(int position, View convertView, ViewGroup parent);

		@Override
		public final int getItemCount() {
			return getCount();
		}

		@Override
		public final View getItemView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		/** changes: 1 the pages, 2 their layout. */
		public void notifyDataChanged(int changes) {
			invalidateItems();
		}

		public final void reloadItems(int first, int count) {
			for (int i = first; i < first + count; i++) {
				getCellsView().refreshItem(i, true);
			}
		}

		public final PageAdapter getSourceAdapter() {
			return getAdapter();
		}

		protected PageSlot createPage(PageLayout holder, PageLocator locator, View convertView, ViewGroup parent) {
			return getAdapter().createPage(holder, locator, convertView, parent);
		}
	}

	/** The scrolling view that holds the page cells. */
	public abstract class PageCellsView extends ItemsView {
		public PageCellsView(Context context) {
			super(context);
		}

		@Override
		protected void onViewportChanged() {
			refreshFlow(true);
		}
	}

	private PageAdapter adapter = null;
	private PageCellAdapter proxyAdapter = null;
	private PageCellsView cellsView = null;
	private PageSlot currentPage = null;
	private PageLocator currentAnchor = null;
	private PageFlow pageFlow = PageFlow.LEFT_TO_RIGHT;
	private OnPageChangeListener pageChangeListener = null;
	private OnPageBroadcastListener broadcastListener = null;
	private final ArrayList<PageSlot> attachedPages = new ArrayList<PageSlot>();
	private boolean previousPageEnabled = true;
	private boolean nextPageEnabled = true;
	private int leftShadowWidth = 0;
	private int rightShadowWidth = 0;
	private final PageLayout pageContext = new PageLayout() {
		@Override
		public void onPageReady(PageSlot page) {
			if (page == currentPage) {
				getCellsView().invalidate();
			}
		}
	};

	public PagesView(Context context) {
		this(context, null);
	}

	public PagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract PageCellAdapter buildAdapter();

	protected abstract PageCellsView buildCellsView();

	/** Moves the pages to a new current anchor. */
	protected abstract void resetAnchor(PageLocator anchor);

	protected abstract void flipForward(boolean immediate, Runnable onStart, Runnable onEnd);

	protected abstract void flipBackward(boolean immediate, Runnable onStart, Runnable onEnd);

	protected void onPageSelected(boolean userScroll) {
	}

	protected void onPageScrolled(int position, int positionOffset, float positionOffsetWeight) {
	}

	// ---- cells

	public final PageCellsView getCellsView() {
		if (cellsView == null) {
			proxyAdapter = buildAdapter();
			cellsView = buildCellsView();
			addView(cellsView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			cellsView.setItemsAdapter(proxyAdapter);
		}
		return cellsView;
	}

	public final PageCellAdapter getProxyAdapter() {
		getCellsView();
		return proxyAdapter;
	}

	/** Called when the cells scrolled or were placed; finds the pages now shown. */
	public void refreshFlow(boolean viewportChanged) {
		final ArrayList<PageSlot> shown = new ArrayList<PageSlot>();
		final PageCellsView cells = getCellsView();
		for (int i = 0; i < cells.getChildCount(); i++) {
			final PageSlot slot = slotOf(cells.getChildAt(i));
			if (slot != null) {
				shown.add(slot);
			}
		}
		for (PageSlot slot : new ArrayList<PageSlot>(attachedPages)) {
			if (!shown.contains(slot)) {
				attachedPages.remove(slot);
				if (broadcastListener != null) {
					broadcastListener.onPageDetached(this, slot);
				}
			}
		}
		if (viewportChanged && currentPage != null && currentPage.getView() != null) {
			final Rect viewport = getViewportBounds();
			final View view = currentPage.getView();
			final int offset = viewport.left - view.getLeft();
			onPageScrolled(cells.indexOfChild(view), offset, view.getWidth() == 0 ? 0f : offset / (float) view.getWidth());
		}
	}

	/** Records a page built for a cell; the broadcast listener hears it is attached. */
	protected void bindPage(PageSlot page) {
		final View view = page.getView();
		if (view != null) {
			view.setTag(com.qanzone.readercore.R.id.general__pages_view__slot, page);
		}
		if (!attachedPages.contains(page)) {
			attachedPages.add(page);
			if (broadcastListener != null) {
				broadcastListener.onPageAttached(this, page);
			}
		}
	}

	private static PageSlot slotOf(View view) {
		final Object tag = view.getTag(com.qanzone.readercore.R.id.general__pages_view__slot);
		return tag instanceof PageSlot ? (PageSlot) tag : null;
	}

	// ---- pages

	public PageAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(PageAdapter pageAdapter) {
		if (adapter != null) {
			adapter.pagesView = null;
		}
		adapter = pageAdapter;
		if (adapter != null) {
			adapter.pagesView = this;
		}
		getProxyAdapter().notifyDataChanged(3);
	}

	/** Shows the page at a locator. */
	public void showPage(PageLocator locator) {
		getCellsView();
		resetAnchor(locator);
	}

	public PageSlot getCurrentPage() {
		return currentPage;
	}

	protected void setCurrentPage(PageSlot page) {
		if (currentPage == page) {
			return;
		}
		final PageSlot oldPage = currentPage;
		currentPage = page;
		if (page != null) {
			onPageSelected(getScrollState() != LinearScrollView2.ScrollState.IDLE);
		}
		if (pageChangeListener != null) {
			pageChangeListener.onCurrentPageChanged(this, oldPage, page);
		}
	}

	public PageLocator getCurrentPageAnchor() {
		return currentAnchor;
	}

	protected void setCurrentPageAnchor(PageLocator anchor) {
		currentAnchor = anchor;
	}

	protected PageLayout getPageContext() {
		return pageContext;
	}

	public View[] getPageViews() {
		final ArrayList<View> views = new ArrayList<View>();
		for (PageSlot slot : attachedPages) {
			if (slot.getView() != null) {
				views.add(slot.getView());
			}
		}
		return views.toArray(new View[views.size()]);
	}

	/** The page view under a point of this view. */
	public View getPageViewAt(int x, int y) {
		final PageCellsView cells = getCellsView();
		final int index = cells.itemIndexAt(x, y);
		return index < 0 ? null : cells.getItemView(index);
	}

	public void goNext() {
		flipForward(true, null, null);
	}

	public void goPrevious() {
		flipBackward(true, null, null);
	}

	public void animateNext(Runnable onStart, Runnable onEnd) {
		flipForward(false, onStart, onEnd);
	}

	public void animatePrevious(Runnable onStart, Runnable onEnd) {
		flipBackward(false, onStart, onEnd);
	}

	protected void onFirstPageReached() {
		if (broadcastListener != null) {
			broadcastListener.onFirstPage(this);
		}
	}

	protected void onLastPageReached() {
		if (broadcastListener != null) {
			broadcastListener.onLastPage(this);
		}
	}

	public void setOnCurrentPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setOnPageBroadcastListener(OnPageBroadcastListener listener) {
		broadcastListener = listener;
	}

	public PageFlow getPageLayout() {
		return pageFlow;
	}

	public boolean isPreviousPageEnabled() {
		return previousPageEnabled;
	}

	public boolean isNextPageEnabled() {
		return nextPageEnabled;
	}

	public int getPageLeftShadowWidth() {
		return leftShadowWidth;
	}

	public int getPageRightShadowWidth() {
		return rightShadowWidth;
	}

	// ---- scrolling

	public Rect getViewportBounds() {
		return getCellsView().getViewportBounds();
	}

	public LinearScrollView2.ScrollState getScrollState() {
		return getCellsView().getScrollState();
	}

	public ScrollDetector getScrollDetector() {
		return getCellsView().getScrollDetector();
	}

	/** Moves the pages' viewport, not this frame. */
	@Override
	public void scrollBy(int x, int y) {
		getCellsView().scrollBy(x, y);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getCellsView().setEnabled(enabled);
	}
}
