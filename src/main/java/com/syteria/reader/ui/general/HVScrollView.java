/*
 * Lets children that are larger than the frame scroll in both directions, through a
 * ScrollController that handles touches, clamping and scroll thumbs. Measuring gives each child an
 * unbounded size on any axis where it does not match the parent, then tells the controller the
 * content bounds. Layout pins every child at the top-left and clamps the position. The
 * controller's content-size callback moves this view's own scroll position.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syteria.core.ui.ScrollController;

/**
 * A frame whose content may be larger than it both ways and scrolls both ways.
 */
public class HVScrollView extends FrameLayout {
	private final ScrollController scroller;

	public HVScrollView(Context context) {
		this(context, null);
	}

	public HVScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scroller = new ScrollController(this) {
			@Override
			protected void onContentSizeChanged(int scrollX, int scrollY) {
				// Calls the FrameLayout scrollTo directly, setting this view's scroll offsets from
				// the controller's position.
				HVScrollView.super.scrollTo(scrollX, scrollY);
			}

			@Override
			protected void onVisibleRectChanged(ScrollState state, RectF bounds) {
			}
		};
	}

	/** Scrolls the content by a distance, as far as it reaches. */
	public void scrollByOffset(int dx, int dy) {
		// Jumps from the current offsets and then clamps, so a distance past the content's edge
		// stops at that edge.
		scroller.jumpTo(getScrollX() + dx, getScrollY() + dy);
		scroller.clampPosition();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The content is at least the frame's own size, so children smaller than the frame do not
		// scroll.
		int contentWidth = getMeasuredWidth();
		int contentHeight = getMeasuredHeight();
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// A child that fills the frame stays its size; others may be larger and scroll.
			final int wSpec = lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY) : unspecified;
			// A wrap-content child 2000 px wide in a 1080 px frame measures 2000, making the
			// content 2000 wide.
			final int hSpec = lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY) : unspecified;
			child.measure(wSpec, hSpec);
			contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
			contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
		}
		scroller.setContentBounds(0, 0, contentWidth, contentHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Every child starts at the top-left regardless of gravity or margins; scrolling
			// brings the rest into view.
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		// The controller gets the new bounds first, then clamps, since smaller content may leave
		// the position past its end.
		scroller.onLayoutChanged(true, l, t, r, b);
		scroller.clampPosition();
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
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Thumbs are drawn after the children so they sit on top of them.
		scroller.drawThumbs(canvas);
	}
}
