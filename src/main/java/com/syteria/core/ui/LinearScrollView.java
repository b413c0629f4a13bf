/*
 * Lays the children out along the orientation at their full length and scrolls them inside the
 * view through a private ScrollController subclass. onMeasure measures the children without a
 * limit along the orientation, gives their size to the controller as the content bounds, then
 * takes the size the parent allows. onLayout places the children over the whole content. Touches,
 * thumb drawing and scroll requests all go to the controller, which moves the view back through
 * onContentSizeChanged and reports state changes through onStateTransition.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children may be longer than the view along its orientation; they scroll
 * through a {@link ScrollController}.
 */
public class LinearScrollView extends LinearLayout implements LinearScrollView2 {

	/**
	 * Turns the controller's callbacks into moves of this view and calls to its listener.
	 */
	private class Scroller extends ScrollController {
		Scroller() {
			super(LinearScrollView.this);
		}

		@Override
		protected void onContentSizeChanged(int scrollX, int scrollY) {
			// applyScroll calls View.scrollTo directly, because this class's own scrollTo sends
			// requests back to the controller.
			applyScroll(scrollX, scrollY);
		}

		@Override
		protected void onStateTransition(ScrollState oldState, ScrollState newState) {
			onScrollStateChanged(oldState, newState);
		}

		@Override
		protected void onVisibleRectChanged(ScrollState state, RectF bounds) {
		}

		void jumpBy(int dx, int dy) {
			scrollByDelta(dx, dy);
		}
	}

	private final Scroller scroller;
	private OnScrollListener scrollListener = null;

	public LinearScrollView(Context context) {
		this(context, null);
	}

	public LinearScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scroller = new Scroller();
		// This listener only forwards onScroll, with this view as the source; state changes
		// already reach the outer listener through onStateTransition, so its state method is left
		// empty.
		scroller.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(LinearScrollView2 view, ScrollState oldState, ScrollState newState) {
			}

			@Override
			public void onScroll(LinearScrollView2 view, boolean moved) {
				if (scrollListener != null) {
					scrollListener.onScroll(LinearScrollView.this, moved);
				}
			}
		});
	}

	protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(this, oldState, newState);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setThumbEnabled(boolean enabled) {
		// Enabling the thumbs also shows them, and disabling them hides them.
		scroller.setThumbsEnabled(enabled);
		scroller.setThumbsShown(enabled);
	}

	public ScrollState getScrollState() {
		return scroller.getScrollState();
	}

	/** Whether the children are longer than the view. */
	public boolean canScroll() {
		return getOrientation() == VERTICAL ? scroller.canScrollVertically() : scroller.canScrollHorizontally();
	}

	public boolean isAtStart() {
		final Rect visible = scroller.getVisibleRect();
		final Rect content = scroller.getContentRect();
		// Only the edge on the orientation's axis counts: the view is at the start when the
		// visible edge is at or before the content edge.
		return getOrientation() == VERTICAL ? visible.top <= content.top : visible.left <= content.left;
	}

	public boolean isAtEnd() {
		final Rect visible = scroller.getVisibleRect();
		final Rect content = scroller.getContentRect();
		return getOrientation() == VERTICAL ? visible.bottom >= content.bottom : visible.right >= content.right;
	}

	/** The visible part of the children, in their coordinates. */
	public Rect getViewportBounds() {
		return scroller.getVisibleRectCopy();
	}

	public int getContentWidth() {
		return scroller.getContentWidth();
	}

	public int getContentHeight() {
		return scroller.getContentHeight();
	}

	/** Shows the point of the children at the top left, as far as they reach. */
	public void scrollContentTo(int x, int y) {
		scroller.jumpTo(x, y);
		scroller.clampPosition();
	}

	public void scrollSmoothlyTo(int x, int y, int duration, Runnable onFinish, Runnable onCancel) {
		final Rect visible = scroller.getVisibleRect();
		// The controller is given the distance from the current top left, not the target: with
		// visible.left 100 and x 300 it gets 200.
		scroller.smoothScrollToAbsolute(x - visible.left, y - visible.top, duration, onFinish, onCancel);
	}

	/** Makes a view the content; atEnd starts it scrolled to its end. */
	public void setContent(View content, boolean atEnd) {
		// A view that is already the child is kept as it is; any other view replaces all children.
		if (content.getParent() != this) {
			removeAllViews();
			addView(content);
		}
		if (atEnd) {
			// Posted so the content rect is read later, not while it still holds the bounds from
			// before the content was added; asking for the far corner relies on scrollContentTo
			// stopping where the children end.
			post(new Runnable() {
				@Override
				public void run() {
					final Rect content = scroller.getContentRect();
					scrollContentTo(content.right, content.bottom);
				}
			});
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		scroller.jumpBy(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		scroller.jumpTo(x, y);
	}

	private void applyScroll(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		final boolean vertical = getOrientation() == VERTICAL;
		// The axis along the orientation is left unspecified so the children take their full
		// length. For example, a vertical view with an exact 500 px height and children 1200 px
		// tall gives content 0,0,w,1200, while resolveSize keeps the view at 500.
		super.onMeasure(vertical ? widthMeasureSpec : unspecified, vertical ? unspecified : heightMeasureSpec);
		final int contentWidth = getMeasuredWidth();
		final int contentHeight = getMeasuredHeight();
		scroller.setContentBounds(0, 0, contentWidth, contentHeight);
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The children are placed over the whole content, which may be longer than the view.
		super.onLayout(changed, l, t, l + Math.max(r - l, scroller.getContentWidth()), t + Math.max(b - t, scroller.getContentHeight()));
		scroller.onLayoutChanged(true, l, t, r, b);
		if (scroller.getScrollState() == ScrollState.IDLE) {
			// The position is clamped only at rest, so a relayout does not cut short a drag, fling
			// or animation in progress.
			scroller.clampPosition();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scroller.onInterceptTouch(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scroller.dispatchTouch(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Collected on attach and cleared before detach, so the controller holds the scroll
		// parents only while the view is in a window.
		scroller.collectScrollParents();
	}

	@Override
	protected void onDetachedFromWindow() {
		scroller.clearScrollParents();
		super.onDetachedFromWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the thumbs lie over them.
		scroller.drawThumbs(canvas);
	}
}
