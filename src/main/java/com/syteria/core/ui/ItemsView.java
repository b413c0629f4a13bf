/*
 * Lays out a large set of items in a scrolling view and keeps real child views only for items
 * close to the viewport. Measuring syncs the cell list to the item count, lets the subclass set
 * content bounds and item bounds, and then marks cells usable. Layout and every scroll offset
 * change pass through updateItemViews, which recycles views that drift out of range into per-kind
 * scrap lists and binds adapter views for cells that come into range. An ItemsScroller owns the
 * content rect, the viewport and all touch and fling handling, and it calls back into applyScroll
 * and onScrollStateChanged. Adapter changes only mark cells unbound and request a new layout.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * A scrolling view of many items. Subclasses place the items (measureContent, layoutChildren) and
 * find them (hitTest, visibleIndices); only the items near the viewport get views, asked from the
 * adapter and recycled when they leave. Scrolling runs through an {@link ItemsScroller}.
 */
public abstract class ItemsView extends ViewGroup implements LinearScrollView2 {

	/**
	 * Item views and other children must carry this type, because checkLayoutParams accepts
	 * nothing else and any other params are converted through generateLayoutParams.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/**
	 * The scroll engine of an items view. Its hooks carry the names the views use: adjustBounds
	 * may move the viewport being set, animateTo ends a drag with its velocity, flingTo and
	 * startFling fling, scrollTo animates by a distance.
	 */
	public class ItemsScroller extends ScrollController implements ScrollDetector {
		/**
		 * Read by the view's touch handlers: while false, touches are neither intercepted nor sent
		 * to the scroller.
		 */
		private boolean scrollEnabled = true;

		public ItemsScroller() {
			super(ItemsView.this);
		}

		@Override
		public void setScrollEnabled(boolean enabled) {
			scrollEnabled = enabled;
		}

		@Override
		public boolean isScrollEnabled() {
			return scrollEnabled;
		}

		public RectF getScrollFrame() {
			return new RectF(getVisibleRect());
		}

		public void setScrollRange(int left, int top, int right, int bottom) {
			setContentBounds(left, top, right, bottom);
		}

		/**
		 * The scroller reports its new offset here, and applyScroll moves the view's scroll
		 * position to match and then updates the item views.
		 */
		@Override
		protected void onContentSizeChanged(int scrollX, int scrollY) {
			ItemsView.this.applyScroll(scrollX, scrollY);
		}

		/**
		 * Final so that subclasses change the viewport only through adjustBounds, which gets the
		 * bounds object the scroller is about to apply.
		 */
		@Override
		protected final void onVisibleRectChanged(ScrollState state, RectF bounds) {
			adjustBounds(state, bounds);
		}

		protected void adjustBounds(ScrollState state, RectF bounds) {
		}

		/**
		 * The hook gets the viewport's left and top at the moment of the change, and then the view
		 * forwards the old and new states to its scroll listener.
		 */
		@Override
		protected void onStateTransition(ScrollState oldState, ScrollState newState) {
			final Rect visible = getVisibleRect();
			onStateChanged(newState, visible.left, visible.top);
			ItemsView.this.onScrollStateChanged(oldState, newState);
		}

		protected void onStateChanged(ScrollState state, float x, float y) {
		}

		/** A drag ended with this finger velocity. */
		protected void onScrollEnd(float velocityX, float velocityY) {
		}

		/**
		 * Final so the order holds: onScrollEnd always sees the release velocity before animateTo
		 * starts the fling, and a subclass overrides animateTo to pick another target.
		 */
		@Override
		protected final void flingWithVelocity(float x, float y, float velocityX, float velocityY, Runnable onFinish, Runnable onCancel) {
			onScrollEnd(velocityX, velocityY);
			animateTo(x, y, velocityX, velocityY, onFinish, onCancel);
		}

		protected void animateTo(float x, float y, float velocityX, float velocityY, Runnable onFinish, Runnable onCancel) {
			super.flingWithVelocity(x, y, velocityX, velocityY, onFinish, onCancel);
		}

		/**
		 * Final wrappers like this one route the base class's calls to hooks that subclasses may
		 * override, and the default hooks call the base behaviour.
		 */
		@Override
		protected final void flingAnimated(float velocityX, float velocityY, Runnable onFinish, Runnable onCancel) {
			flingTo(velocityX, velocityY, onFinish, onCancel);
		}

		protected void flingTo(float velocityX, float velocityY, Runnable onFinish, Runnable onCancel) {
			super.flingAnimated(velocityX, velocityY, onFinish, onCancel);
		}

		@Override
		protected final void animateScrollBy(float dx, float dy, int duration, boolean ignoreBounds, Runnable onFinish, Runnable onCancel) {
			scrollTo(dx, dy, duration, ignoreBounds, onFinish, onCancel);
		}

		protected void scrollTo(float dx, float dy, int duration, boolean ignoreBounds, Runnable onFinish, Runnable onCancel) {
			super.animateScrollBy(dx, dy, duration, ignoreBounds, onFinish, onCancel);
		}

		/** Flings with the velocity, ending inside minX..maxX and minY..maxY. */
		protected void startFling(float velocityX, float velocityY, int minX, int maxX, int minY, int maxY, Runnable onFinish, Runnable onCancel) {
			animateScrollTo(velocityX, velocityY, minX, maxX, minY, maxY, onFinish, onCancel);
		}

		/**
		 * A horizontal velocity that heads for targetX: the given speed if it is fast enough,
		 * else a speed that still looks like a fling.
		 */
		protected float getFlingVelocity(float velocity, int targetX) {
			final float distance = targetX - getVisibleRect().left;
			if (distance == 0f) {
				return 0f;
			}
			final float minSpeed = 4f * getWidth();
			return Math.signum(distance) * Math.max(Math.abs(velocity), minSpeed);
		}

		@Override
		protected void onTap(PointF location) {
			ItemsView.this.onItemTap(location, false);
		}

		@Override
		protected void onLongTap(PointF location) {
			ItemsView.this.onItemTap(location, true);
		}

		/**
		 * A direct move without animation, used by the view's scrollBy.
		 */
		protected void jumpBy(float dx, float dy) {
			scrollByDelta(dx, dy);
		}
	}

	/**
	 * Per-item record: bounds are in content coordinates, and a spec of 0 means the view is
	 * measured to the exact size of its bounds. Offset and alpha survive recycling and are applied
	 * again to whichever view the cell gets next. bound is true while the view shows the adapter's
	 * current data.
	 */
	private static class Cell {
		final Rect bounds = new Rect();
		int widthSpec;
		int heightSpec;
		float offsetX;
		float offsetY;
		float alpha = 1f;
		View view;
		boolean bound;
	}

	private final ItemsScroller scroller;
	private final ArrayList<Cell> cells = new ArrayList<Cell>();
	/**
	 * Recycled views keyed by getItemKind, so a view is only offered again as convertView to an
	 * item of the same kind.
	 */
	private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
	/**
	 * Both kinds of change are treated alike: the cells are marked unbound and a new layout is
	 * requested.
	 */
	private final AdapterObserver observer = new AdapterObserver() {
		@Override
		public void onItemsChanged(int size) {
			onAdapterChanged();
		}

		@Override
		public void onItemsAppended(int totalSize, int appendedSize) {
			onAdapterChanged();
		}
	};
	private BaseGridAdapter adapter = null;
	private OnScrollListener scrollListener = null;
	private int widthSpec = 0;
	private int heightSpec = 0;
	/**
	 * The margin from the last measureContent; while it is negative, visibleRange reports no
	 * items.
	 */
	private int layoutMargin = -1;
	/**
	 * True only after a measure pass whose margin was not negative; while false, nothing binds
	 * views or places them.
	 */
	private boolean cellsValid = false;
	/**
	 * The last range passed to the adapter's onRangeChanged, kept so the adapter is told only when
	 * the range changes.
	 */
	private int firstShown = -1;
	private int lastShown = -1;

	public ItemsView(Context context) {
		this(context, null);
	}

	public ItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		// The scroller is built in the constructor through an overridable factory, so a subclass
		// override runs before that subclass's own fields are set.
		scroller = createScroller();
	}

	protected ItemsScroller createScroller() {
		return new ItemsScroller();
	}

	protected final ItemsScroller getScroller() {
		return scroller;
	}

	// ---- subclass hooks

	/** Measures the content for these specs and sets its bounds; below 0 nothing is laid out. */
	protected abstract int measureContent(int widthMeasureSpec, int heightMeasureSpec);

	/** Places every item with setItemBounds (and optionally its measure specs). */
	protected abstract void layoutChildren(int heightMeasureSpec, int margin);

	/** The item at a content point, or -1. */
	protected abstract int hitTest(Point point);

	/** The first and last item (or the only one, or none) meeting a content rect. */
	protected abstract int[] visibleIndices(Rect viewport);

	/** The view of an item, built or rebound from convertView. */
	protected View obtainItemView(int index, View convertView, ViewGroup parent) {
		return adapter == null ? null : adapter.getItemView(index, convertView, parent);
	}

	/** Items of one kind share recycled views. */
	protected int getItemKind(int index) {
		return 0;
	}

	/** The number of laid-out items. */
	protected int getCellCount() {
		return adapter == null ? 0 : adapter.getItemCount();
	}

	protected void onItemTap(PointF location, boolean longPress) {
		if (longPress) {
			performLongClick();
		} else {
			performClick();
		}
	}

	protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(this, oldState, newState);
		}
	}

	/** The viewport moved or the items were placed again. */
	protected void onViewportChanged() {
	}

	// ---- adapter

	public BaseGridAdapter getItemsAdapter() {
		return adapter;
	}

	/**
	 * Order matters: cellsValid is cleared before resetCells so no views are bound again from the
	 * old adapter, and scrap is cleared so views of the old adapter are never offered to the new
	 * one.
	 */
	public void setItemsAdapter(BaseGridAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterObserver(observer);
		}
		cellsValid = false;
		resetCells();
		scrap.clear();
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerObserver(observer);
		}
		onAdapterChanged();
	}

	/**
	 * Views stay attached and keep their places; marking them unbound makes the next
	 * updateItemViews ask the adapter for every item in range again, reusing each view as
	 * convertView.
	 */
	protected void onAdapterChanged() {
		cellsValid = false;
		for (Cell cell : cells) {
			cell.bound = false;
		}
		requestLayout();
		invalidate();
	}

	public int getItemCount() {
		return cells.size();
	}

	// ---- items

	private Cell cell(int index) {
		return index >= 0 && index < cells.size() ? cells.get(index) : null;
	}

	public Rect getItemBounds(int index) {
		final Cell cell = cell(index);
		return cell == null ? new Rect() : new Rect(cell.bounds);
	}

	public void setItemBounds(int index, int left, int top, int right, int bottom) {
		final Cell cell = cell(index);
		if (cell != null) {
			cell.bounds.set(left, top, right, bottom);
		}
	}

	public void setItemWidthSpec(int index, int spec) {
		final Cell cell = cell(index);
		if (cell != null) {
			cell.widthSpec = spec;
		}
	}

	public void setItemHeightSpec(int index, int spec) {
		final Cell cell = cell(index);
		if (cell != null) {
			cell.heightSpec = spec;
		}
	}

	public void setItemOffset(int index, float dx, float dy) {
		final Cell cell = cell(index);
		if (cell != null) {
			cell.offsetX = dx;
			cell.offsetY = dy;
			if (cell.view != null) {
				cell.view.setTranslationX(dx);
				cell.view.setTranslationY(dy);
			}
		}
	}

	public void setItemAlpha(int index, float alpha) {
		final Cell cell = cell(index);
		if (cell != null) {
			cell.alpha = alpha;
			if (cell.view != null) {
				cell.view.setAlpha(alpha);
			}
		}
	}

	public boolean itemContains(int index, Point point) {
		final Cell cell = cell(index);
		return cell != null && cell.bounds.contains(point.x, point.y);
	}

	public boolean itemIntersects(int index, Rect rect) {
		final Cell cell = cell(index);
		return cell != null && Rect.intersects(cell.bounds, rect);
	}

	/** The item under a point of this view, or -1. */
	public int itemIndexAt(int x, int y) {
		// View coordinates become content coordinates by adding the scroll offset, which
		// applyScroll keeps equal to the viewport's left and top.
		return hitTest(new Point(x + getScrollX(), y + getScrollY()));
	}

	/** The view of an item if it has one now. */
	public View getItemView(int index) {
		final Cell cell = cell(index);
		return cell == null ? null : cell.view;
	}

	public int getFirstVisibleItemIndex() {
		final int[] range = visibleRange(getViewportBounds());
		return range[0];
	}

	public int getLastVisibleItemIndex() {
		final int[] range = visibleRange(getViewportBounds());
		return range[1];
	}

	public int getVisibleItemCount() {
		final int[] range = visibleRange(getViewportBounds());
		// The range is inclusive, so items 3 to 7 count as 5.
		return range[0] < 0 ? 0 : range[1] - range[0] + 1;
	}

	public int[] getVisibleItemIndices() {
		final int[] range = visibleRange(getViewportBounds());
		if (range[0] < 0) {
			return new int[0];
		}
		final int[] indices = new int[range[1] - range[0] + 1];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = range[0] + i;
		}
		return indices;
	}

	private int[] visibleRange(Rect rect) {
		// Items changed since the last layout keep their last places until the next one.
		if (layoutMargin < 0 || cells.isEmpty()) {
			return new int[] { -1, -1 };
		}
		final int[] indices = visibleIndices(rect);
		if (indices == null || indices.length == 0) {
			return new int[] { -1, -1 };
		}
		return new int[] { indices[0], indices[indices.length - 1] };
	}

	/** Rebinds an item's view from the adapter; force rebinds a view it has already. */
	public void refreshItem(int index, boolean force) {
		final Cell cell = cell(index);
		if (cell == null || (!force && cell.bound)) {
			return;
		}
		if (!cellsValid) {
			// The items are placed again before they show; the view is asked for then.
			cell.bound = false;
			return;
		}
		// The cell's current view, possibly null, is passed back as convertView, so the adapter
		// can rebind it in place.
		bindCell(index, cell, cell.view);
	}

	/** Places the items again with the last measure specs. */
	public void relayoutItems() {
		// Without a valid measure there are no stored specs or margin, so a full layout pass is
		// requested instead.
		if (!cellsValid || layoutMargin < 0) {
			requestLayout();
			return;
		}
		// Only the stored height spec and margin are passed; the stored width spec is used only
		// for the other children.
		layoutChildren(heightSpec, layoutMargin);
		for (Cell cell : cells) {
			if (cell.view != null) {
				placeView(cell);
			}
		}
		updateItemViews();
	}

	/** Drops every item view; views are asked again from the adapter. */
	public void resetCells() {
		for (int i = 0; i < cells.size(); i++) {
			final Cell cell = cells.get(i);
			if (cell.view != null) {
				recycle(i, cell);
			}
			cell.bound = false;
		}
		firstShown = -1;
		lastShown = -1;
		// Once the cells are valid, the views just pushed to scrap are taken again for the items
		// near the viewport.
		if (cellsValid) {
			updateItemViews();
		}
	}

	/** Centres an item in the viewport, as far as the content allows. */
	public void scrollToItem(int index) {
		final Cell cell = cell(index);
		if (cell == null) {
			return;
		}
		final Rect content = scroller.getContentRect();
		final int width = getWidth();
		final int height = getHeight();
		int x = cell.bounds.centerX() - width / 2;
		int y = cell.bounds.centerY() - height / 2;
		// Clamps the left edge to the content. Example: content 0 to 1000, width 400, item centre
		// 950 gives 750, clamped to 600; if the content is narrower than the view, x becomes
		// content.left.
		x = Math.max(content.left, Math.min(x, Math.max(content.left, content.right - width)));
		y = Math.max(content.top, Math.min(y, Math.max(content.top, content.bottom - height)));
		scroller.jumpTo(x, y);
	}

	public void smoothScrollBy(int dx, int dy, int duration, Runnable onFinish, Runnable onCancel) {
		scroller.smoothScrollToAbsolute(dx, dy, duration, onFinish, onCancel);
	}

	/** Flings by a velocity of the viewport and settles where the scroller says (0, 0 just settles). */
	public void moveScroll(float velocityX, float velocityY, Runnable onFinish, Runnable onCancel) {
		scroller.smoothScrollBy(velocityX, velocityY, onFinish, onCancel);
	}

	public void scrollSmoothlyBy(int dx, int dy, int duration, Runnable onFinish, Runnable onCancel) {
		smoothScrollBy(dx, dy, duration, onFinish, onCancel);
	}

	/**
	 * The target becomes a distance from the viewport's current left and top.
	 */
	public void scrollSmoothlyTo(int x, int y, int duration, Runnable onFinish, Runnable onCancel) {
		final Rect visible = scroller.getVisibleRect();
		smoothScrollBy(x - visible.left, y - visible.top, duration, onFinish, onCancel);
	}

	// ---- scrolling

	public ScrollDetector getScrollDetector() {
		return scroller;
	}

	public ScrollState getScrollState() {
		return scroller.getScrollState();
	}

	public int getIdleTime() {
		return scroller.getIdleTime();
	}

	public int getScrollTime() {
		return scroller.getActiveTime();
	}

	public int getScrollFinalX() {
		return scroller.getFlingPosX();
	}

	public int getScrollFinalY() {
		return scroller.getFlingPosY();
	}

	public void setScrollInterpolator(Interpolator interpolator) {
		scroller.setFlingInterpolator(interpolator);
	}

	public void setContentBounds(int left, int top, int right, int bottom) {
		scroller.setContentBounds(left, top, right, bottom);
	}

	public Rect getContentBounds() {
		return new Rect(scroller.getContentRect());
	}

	public int getContentWidth() {
		return scroller.getContentWidth();
	}

	public int getContentHeight() {
		return scroller.getContentHeight();
	}

	/** The visible part of the content, in content coordinates. */
	public Rect getViewportBounds() {
		return scroller.getVisibleRectCopy();
	}

	public boolean canScroll() {
		return scroller.canScrollHorizontally() || scroller.canScrollVertically();
	}

	/**
	 * True only when the viewport has reached both the top and the left of the content.
	 */
	public boolean isAtStart() {
		final Rect visible = scroller.getVisibleRect();
		final Rect content = scroller.getContentRect();
		return visible.top <= content.top && visible.left <= content.left;
	}

	public boolean isAtEnd() {
		final Rect visible = scroller.getVisibleRect();
		final Rect content = scroller.getContentRect();
		return visible.bottom >= content.bottom && visible.right >= content.right;
	}

	/**
	 * State changes already reach scrollListener through onStateTransition, so the wrapper given
	 * to the scroller leaves its state callback empty and only forwards onScroll, with this view
	 * as the source.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
		scroller.setOnScrollListener(listener == null ? null : new OnScrollListener() {
			@Override
			public void onScrollStateChanged(LinearScrollView2 view, ScrollState oldState, ScrollState newState) {
			}

			@Override
			public void onScroll(LinearScrollView2 view, boolean moved) {
				if (scrollListener != null) {
					scrollListener.onScroll(ItemsView.this, moved);
				}
			}
		});
	}

	/** Moves the viewport by a distance. */
	@Override
	public void scrollBy(int x, int y) {
		scroller.jumpBy(x, y);
	}

	/** Moves the viewport to a content point. */
	@Override
	public void scrollTo(int x, int y) {
		scroller.jumpTo(x, y);
	}

	/**
	 * Calls View's own scrollTo, because this class's scrollTo override sends the move back to the
	 * scroller.
	 */
	private void applyScroll(int x, int y) {
		super.scrollTo(x, y);
		if (cellsValid) {
			updateItemViews();
		}
	}

	public boolean getThumbEnabled() {
		return scroller.isThumbsEnabled();
	}

	/**
	 * Enabling also shows the thumbs, and disabling also hides them.
	 */
	public void setThumbEnabled(boolean enabled) {
		scroller.setThumbsEnabled(enabled);
		scroller.setThumbsShown(enabled);
	}

	/**
	 * Seeking is reported as on whenever a vertical pressed thumb drawable is set, so
	 * setVerticalSeekDrawable changes this result too.
	 */
	public boolean getSeekEnabled() {
		return scroller.getVerticalThumbPressed() != null;
	}

	public void setSeekEnabled(boolean enabled) {
		// Turning seek on also turns on the thumbs, but turning it off leaves the thumbs as they
		// were.
		setThumbEnabled(enabled || getThumbEnabled());
		scroller.setVerticalThumbPressed(enabled ? getResources().getDrawable(com.qanzone.readercore.R.drawable.general__shared__thumb_seek_vert) : null);
	}

	public Drawable getHorizontalThumbDrawable() {
		return scroller.getHorizontalThumb();
	}

	public void setHorizontalThumbDrawable(Drawable drawable) {
		scroller.setHorizontalThumb(drawable);
	}

	public Drawable getVerticalThumbDrawable() {
		return scroller.getVerticalThumb();
	}

	public void setVerticalThumbDrawable(Drawable drawable) {
		scroller.setVerticalThumb(drawable);
	}

	public Drawable getHorizontalSeekDrawable() {
		return scroller.getHorizontalThumbPressed();
	}

	public void setHorizontalSeekDrawable(Drawable drawable) {
		scroller.setHorizontalThumbPressed(drawable);
	}

	public Drawable getVerticalSeekDrawable() {
		return scroller.getVerticalThumbPressed();
	}

	public void setVerticalSeekDrawable(Drawable drawable) {
		scroller.setVerticalThumbPressed(drawable);
	}

	public ScrollbarMode getHorizontalOverScrollMode() {
		return scroller.getHorizontalMode();
	}

	public void setHorizontalOverScrollMode(ScrollbarMode mode) {
		scroller.setHorizontalMode(mode);
	}

	public ScrollbarMode getVerticalOverScrollMode() {
		return scroller.getVerticalMode();
	}

	public void setVerticalOverScrollMode(ScrollbarMode mode) {
		scroller.setVerticalMode(mode);
	}

	public int getMaxOverScrollWidth() {
		return scroller.getHorizontalOverscroll();
	}

	public void setMaxOverScrollWidth(int width) {
		scroller.setHorizontalOverscroll(width);
	}

	public int getMaxOverScrollHeight() {
		return scroller.getVerticalOverscroll();
	}

	public void setMaxOverScrollHeight(int height) {
		scroller.setVerticalOverscroll(height);
	}

	// ---- touch, measure, layout, draw

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercepts only when scrolling and the view are both enabled, and then the scroller
		// decides from the event.
		return scroller.isScrollEnabled() && isEnabled() && scroller.onInterceptTouch(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With scrolling off, the plain View handling of clicks applies.
		if (!scroller.isScrollEnabled()) {
			return super.onTouchEvent(event);
		}
		return scroller.dispatchTouch(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scroller.collectScrollParents();
	}

	@Override
	protected void onDetachedFromWindow() {
		scroller.clearScrollParents();
		super.onDetachedFromWindow();
	}

	/**
	 * syncCells runs first, so the cell list has one entry per item before measureContent and
	 * layoutChildren call setItemBounds, which ignores indices it has no cell for. The size comes
	 * from the content rect the subclass set, and exact specs of the resolved size are stored for
	 * relayoutItems.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		syncCells();
		final int margin = measureContent(widthMeasureSpec, heightMeasureSpec);
		final Rect content = scroller.getContentRect();
		final int width = resolveSize(Math.max(getSuggestedMinimumWidth(), content.width()), widthMeasureSpec);
		final int height = resolveSize(Math.max(getSuggestedMinimumHeight(), content.height()), heightMeasureSpec);
		setMeasuredDimension(width, height);
		widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		layoutMargin = margin;
		if (margin >= 0) {
			layoutChildren(heightSpec, margin);
		}
		cellsValid = margin >= 0;
		measureOthers(widthSpec, heightSpec);
	}

	/** Measures the children that are not items (headers ...). */
	protected void measureOthers(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE && !isItemChild(child)) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Existing item views are placed before the scroller gets the new size, and views are
		// bound only after it, so the item range is worked out from the updated viewport.
		layoutOthers(changed, r - l, b - t);
		if (cellsValid) {
			for (Cell cell : cells) {
				if (cell.view != null) {
					placeView(cell);
				}
			}
		}
		scroller.onLayoutChanged(true, l, t, r, b);
		if (cellsValid) {
			updateItemViews();
		}
	}

	/** Lays out the children that are not items. */
	protected void layoutOthers(boolean changed, int width, int height) {
		// Each such child is laid out at the top-left corner with its measured size.
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE && !isItemChild(child)) {
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Thumbs are drawn after the children so they stay on top.
		scroller.drawThumbs(canvas);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return new LayoutParams(params);
	}

	// ---- item views

	/** Matches the cell list to the item count; cells keep their views. */
	private void syncCells() {
		final int count = getCellCount();
		while (cells.size() > count) {
			final int index = cells.size() - 1;
			final Cell cell = cells.get(index);
			if (cell.view != null) {
				recycle(index, cell);
			}
			cells.remove(index);
		}
		while (cells.size() < count) {
			cells.add(new Cell());
		}
	}

	/** Whether a child is the view of an item. */
	protected final boolean isItemChild(View child) {
		for (Cell cell : cells) {
			if (cell.view == child) {
				return true;
			}
		}
		return false;
	}

	/** Gives views to the items near the viewport and takes them from the others. */
	protected final void updateItemViews() {
		if (cells.isEmpty()) {
			firstShown = -1;
			lastShown = -1;
			onViewportChanged();
			return;
		}
		final int[] range = visibleRange(getPreloadBounds());
		for (int i = 0; i < cells.size(); i++) {
			final Cell cell = cells.get(i);
			if ((i < range[0] || i > range[1]) && cell.view != null) {
				recycle(i, cell);
			}
		}
		if (range[0] >= 0) {
			for (int i = range[0]; i <= range[1]; i++) {
				final Cell cell = cells.get(i);
				if (cell.view == null || !cell.bound) {
					bindCell(i, cell, cell.view != null ? cell.view : takeScrap(getItemKind(i)));
				}
			}
		}
		if (range[0] != firstShown || range[1] != lastShown) {
			firstShown = range[0];
			lastShown = range[1];
			if (adapter != null && range[0] >= 0) {
				adapter.onRangeChanged(range[0], range[1]);
			}
		}
		onViewportChanged();
	}

	/** The content rect whose items get views: the viewport and one viewport around it. */
	protected Rect getPreloadBounds() {
		// A negative inset grows the rect by a whole viewport on each side. Example: 0,0,400,800
		// becomes -400,-800,800,1600, three times as wide and as tall.
		final Rect near = getViewportBounds();
		near.inset(-near.width(), -near.height());
		return near;
	}

	/** Gives an item its view now (to measure it while placing the items). */
	protected final View ensureItemView(int index) {
		final Cell cell = cells.get(index);
		if (cell.view == null || !cell.bound) {
			bindCell(index, cell, cell.view != null ? cell.view : takeScrap(getItemKind(index)), false);
		}
		return cell.view;
	}

	private void bindCell(int index, Cell cell, View convertView) {
		bindCell(index, cell, convertView, true);
	}

	/**
	 * The adapter may return the view it was given, another view or null. A replaced view is
	 * detached, an unused convertView goes back to scrap, and a view that belongs to another
	 * parent is taken from it first. Offset and alpha are applied every time, because recycle
	 * reset them on the view.
	 */
	private void bindCell(int index, Cell cell, View convertView, boolean place) {
		final View view = obtainItemView(index, convertView, this);
		cell.bound = true;
		if (view != cell.view) {
			if (cell.view != null) {
				removeItemView(cell.view);
			}
			if (convertView != null && convertView != view && convertView != cell.view) {
				putScrap(getItemKind(index), convertView);
			}
			cell.view = view;
			if (view != null) {
				if (view.getParent() != null && view.getParent() != this) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				if (view.getParent() == null) {
					addItemView(view);
				}
			}
		}
		if (view != null) {
			view.setTranslationX(cell.offsetX);
			view.setTranslationY(cell.offsetY);
			view.setAlpha(cell.alpha);
			if (place) {
				placeView(cell);
			}
		}
	}

	private void placeView(Cell cell) {
		final View view = cell.view;
		final Rect b = cell.bounds;
		// A spec of 0 means none was set and selects an exact fit to the bounds, so the value 0
		// (unspecified mode, size 0) cannot be requested through setItemWidthSpec.
		final int wSpec = cell.widthSpec != 0 ? cell.widthSpec : MeasureSpec.makeMeasureSpec(b.width(), MeasureSpec.EXACTLY);
		final int hSpec = cell.heightSpec != 0 ? cell.heightSpec : MeasureSpec.makeMeasureSpec(b.height(), MeasureSpec.EXACTLY);
		view.measure(wSpec, hSpec);
		// The view is laid out from the bounds' top-left corner with its measured size, which may
		// differ from the bounds when a custom spec is set.
		view.layout(b.left, b.top, b.left + view.getMeasuredWidth(), b.top + view.getMeasuredHeight());
	}

	private void recycle(int index, Cell cell) {
		final View view = cell.view;
		cell.view = null;
		cell.bound = false;
		removeItemView(view);
		// Translation and alpha are reset so a view taken from scrap starts plain, while the cell
		// keeps its own values for its next view.
		view.setTranslationX(0f);
		view.setTranslationY(0f);
		view.setAlpha(1f);
		putScrap(getItemKind(index), view);
	}

	private void putScrap(int kind, View view) {
		ArrayList<View> list = scrap.get(kind);
		if (list == null) {
			list = new ArrayList<View>();
			scrap.put(kind, list);
		}
		// The contains check keeps a view from being stored twice, which would let two cells take
		// it at once.
		if (!list.contains(view)) {
			list.add(view);
		}
	}

	private View takeScrap(int kind) {
		final ArrayList<View> list = scrap.get(kind);
		// Returns the most recently stored view, or null so the adapter builds a new one.
		return list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
	}

	private void addItemView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		// The in-layout form adds the child without requesting another layout, so binding during
		// layout does not start a new pass.
		addViewInLayout(view, -1, params, true);
		invalidate();
	}

	private void removeItemView(View view) {
		// A view that is not this view's child, for example one the adapter gave another parent,
		// is left where it is.
		if (view.getParent() != this) {
			return;
		}
		removeViewInLayout(view);
		invalidate();
	}
}
