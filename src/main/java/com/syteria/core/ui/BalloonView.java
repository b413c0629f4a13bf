/*
 * Lays out children inside a bubble drawable and draws an arrow drawable in a strip along one
 * side. The view's background is taken as the bubble and cleared from the view. Its padding plus
 * the strip on the gravity side form the insets that both measuring and layout use, so children
 * never overlap the strip. onDraw shrinks the bubble by the strip, then turns the down-pointing
 * arrow onto the gravity side and clamps it along that side by the margin.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bubble around its children with an indicator (an arrow) on one side pointing at an anchor.
 * The gravity names the side of the bubble the indicator is on: TOP for a bubble below its
 * anchor, BOTTOM above it, LEFT right of it, RIGHT left of it; CENTER has no indicator. The
 * indicator art points down and is turned for the other sides.
 */
public class BalloonView extends ViewGroup {
	/**
	 * Set by setBackgroundDrawable and drawn by onDraw, never as the view's own background.
	 */
	private Drawable bubble = null;
	private Drawable indicator = null;
	private int gravity = Gravity.CENTER;
	private int indicatorMargin = 0;
	private int indicatorOffset = 0;
	/**
	 * Reused by every onDraw so drawing allocates no rect.
	 */
	private final Rect bubbleRect = new Rect();
	private final Rect bubblePadding = new Rect();

	public BalloonView(Context context) {
		super(context);
		// A ViewGroup skips onDraw by default; the bubble and arrow are drawn there because the
		// view keeps no background.
		setWillNotDraw(false);
	}

	public void setIndicator(int resId) {
		indicator = getResources().getDrawable(resId);
		// A layout pass, not only a redraw: the arrow's intrinsic height sets the strip size and
		// so the insets.
		requestLayout();
	}

	public void setIndicatorMargin(int margin) {
		indicatorMargin = margin;
		// The margin and the offset only move the arrow within the strip, so a redraw is enough.
		invalidate();
	}

	/** Moves the indicator along its side from its centre. */
	public void setIndicatorOffset(int offset) {
		indicatorOffset = offset;
		invalidate();
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int value) {
		if (gravity != value) {
			gravity = value;
			requestLayout();
		}
	}

	/** The centre of the indicator's side, where the indicator is at offset 0. */
	public Point getIndicatorPosition() {
		// Before the first layout getWidth() is 0, so the measured size is used; gravity TOP on a
		// 200 x 80 view gives (100, 0).
		final int w = getWidth() > 0 ? getWidth() : getMeasuredWidth();
		final int h = getHeight() > 0 ? getHeight() : getMeasuredHeight();
		switch (gravity) {
			case Gravity.TOP:
				return new Point(w / 2, 0);
			case Gravity.BOTTOM:
				return new Point(w / 2, h);
			case Gravity.LEFT:
				return new Point(0, h / 2);
			case Gravity.RIGHT:
				return new Point(w, h / 2);
		}
		return new Point(w / 2, h / 2);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable background) {
		// The bubble is drawn inside the indicator's strip, so the view keeps no background.
		bubble = background;
		bubblePadding.setEmpty();
		if (bubble != null) {
			// The bubble's own padding joins the insets, so children sit inside its content area.
			bubble.getPadding(bubblePadding);
		}
		super.setBackgroundDrawable(null);
		requestLayout();
	}

	private int stripSize() {
		if (indicator == null) {
			return 0;
		}
		switch (gravity) {
			case Gravity.TOP:
			case Gravity.BOTTOM:
			case Gravity.LEFT:
			case Gravity.RIGHT:
				// The art points down, so its height is the strip depth on every side; turned 90
				// degrees for LEFT or RIGHT it becomes the strip's width. CENTER or any other
				// gravity value gives no strip.
				return indicator.getIntrinsicHeight();
		}
		return 0;
	}

	private Rect insets() {
		final Rect insets = new Rect(getPaddingLeft() + bubblePadding.left, getPaddingTop() + bubblePadding.top,
				getPaddingRight() + bubblePadding.right, getPaddingBottom() + bubblePadding.bottom);
		// E.g. padding 8, bubble padding 4 and an arrow 12 high with gravity TOP give a top inset
		// of 24 and 12 on the other sides.
		final int strip = stripSize();
		switch (gravity) {
			case Gravity.TOP:
				insets.top += strip;
				break;
			case Gravity.BOTTOM:
				insets.bottom += strip;
				break;
			case Gravity.LEFT:
				insets.left += strip;
				break;
			case Gravity.RIGHT:
				insets.right += strip;
				break;
		}
		return insets;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Rect insets = insets();
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured in the space left after the insets; this call needs
			// MarginLayoutParams, which checkLayoutParams enforces.
			measureChildWithMargins(child, widthMeasureSpec, insets.left + insets.right, heightMeasureSpec, insets.top + insets.bottom);
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
			height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
		// Every child sits at the same corner, so the content size is the largest child plus its
		// margins, not a sum.
		width += insets.left + insets.right;
		height += insets.top + insets.bottom;
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final Rect insets = insets();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			// Children go to the top-left of the inset area and overlap each other; any other
			// placement is left to their margins.
			final int left = insets.left + lp.leftMargin;
			final int top = insets.top + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int strip = stripSize();
		// The bubble fills the view minus the strip on the indicator's side, so the arrow is drawn
		// beside it, not over it.
		bubbleRect.set(0, 0, getWidth(), getHeight());
		switch (gravity) {
			case Gravity.TOP:
				bubbleRect.top += strip;
				break;
			case Gravity.BOTTOM:
				bubbleRect.bottom -= strip;
				break;
			case Gravity.LEFT:
				bubbleRect.left += strip;
				break;
			case Gravity.RIGHT:
				bubbleRect.right -= strip;
				break;
		}
		if (bubble != null) {
			bubble.setBounds(bubbleRect);
			bubble.draw(canvas);
		}
		// Without an arrow drawable or a strip (CENTER) there is nothing more to draw.
		if (indicator == null || strip == 0) {
			return;
		}
		// The indicator is drawn pointing down at the origin, then turned and moved to its side.
		final int iw = indicator.getIntrinsicWidth();
		final int ih = indicator.getIntrinsicHeight();
		final Point at = getIndicatorPosition();
		canvas.save();
		switch (gravity) {
			case Gravity.BOTTOM: {
				final int x = clamp(at.x + indicatorOffset, getWidth());
				// BOTTOM needs no turn: the art's rows 0..ih land in the last ih pixels of the
				// view.
				canvas.translate(x, getHeight() - ih);
				break;
			}
			case Gravity.TOP: {
				final int x = clamp(at.x + indicatorOffset, getWidth());
				// Turning 180 degrees about a point ih below the top maps the art's rows 0..ih
				// onto ih..0, so it points up inside the top strip.
				canvas.translate(x, ih);
				canvas.rotate(180f);
				break;
			}
			case Gravity.LEFT: {
				final int y = clamp(at.y + indicatorOffset, getHeight());
				// Turning 90 degrees maps an art point (x, y) to (-y, x); after moving by ih, rows
				// 0..ih fill x from ih down to 0 and the tip points left.
				canvas.translate(ih, y);
				canvas.rotate(90f);
				break;
			}
			case Gravity.RIGHT: {
				final int y = clamp(at.y + indicatorOffset, getHeight());
				// Turning -90 degrees maps (x, y) to (y, -x), so the rows fill the right strip
				// from width - ih outward and the tip points right.
				canvas.translate(getWidth() - ih, y);
				canvas.rotate(-90f);
				break;
			}
		}
		// Centred on the origin across its width; an odd width such as 15 gives -7..8.
		indicator.setBounds(-iw / 2, 0, iw - iw / 2, ih);
		indicator.draw(canvas);
		canvas.restore();
	}

	/** Keeps the indicator off the bubble's corners. */
	private int clamp(int position, int length) {
		final int half = indicator.getIntrinsicWidth() / 2;
		// E.g. width 200, margin 10 and an arrow 20 wide keep the centre within 20..180, so offset
		// 90 from the centre 100 is drawn at 180; when the side is too short, the lower bound
		// wins.
		return Math.max(indicatorMargin + half, Math.min(position, length - indicatorMargin - half));
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only margin params are accepted, because measuring and layout cast to
		// MarginLayoutParams.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Margins are kept when the incoming params already carry them; other params get zero
		// margins.
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(android.util.AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}
}
