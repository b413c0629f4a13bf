/*
 * Positions a bubble frame and one of two arrow images inside a full-size frame, so that the
 * bubble points at the union of a set of anchor rectangles. showAt stores the rectangles and
 * requests layout. onLayout then centres the bubble horizontally on the union, clamped by the
 * bubble padding, and places it above the union when it fits, otherwise below. A bubble above gets
 * the down arrow beneath it and a bubble below gets the up arrow over it; with no rectangles the
 * bubble is centred and both arrows are hidden. The show and hide animations can be overridden and
 * by default only fade the bubble.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A bubble that floats next to a set of rectangles (in screen coordinates, as this view fills
 * the screen): above them when there is room, else below, with an arrow pointing at them. Its
 * centre view holds the content.
 */
public class BubbleFloatingView extends FrameLayout {
	private final FrameLayout bubble;
	private final ImageView upArrow;
	private final ImageView downArrow;
	private View centerView = null;
	private final Rect bubblePadding = new Rect();
	/**
	 * Never null: showAt replaces null with an empty array, so union and layout can always
	 * iterate.
	 */
	private Rect[] anchors = new Rect[0];

	public BubbleFloatingView(Context context) {
		this(context, null);
	}

	public BubbleFloatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bubble = new FrameLayout(context);
		upArrow = new ImageView(context);
		downArrow = new ImageView(context);
		addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(upArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(downArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		upArrow.setVisibility(View.GONE);
		downArrow.setVisibility(View.GONE);
	}

	/** The frame that holds the bubble's content. */
	protected View getBubbleView() {
		return bubble;
	}

	protected ViewGroup getContentView() {
		return bubble;
	}

	public void addBubbleContent(View view, ViewGroup.LayoutParams params) {
		bubble.addView(view, params);
	}

	/**
	 * Replaces only the previous centre view; content added through addBubbleContent stays in the
	 * bubble.
	 */
	public void setCenterView(View view, ViewGroup.LayoutParams params) {
		if (centerView != null) {
			bubble.removeView(centerView);
		}
		centerView = view;
		bubble.addView(view, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCenterViewResource(int layoutResId) {
		// Inflated without attaching; setCenterView then adds it with wrap-content params.
		setCenterView(LayoutInflater.from(getContext()).inflate(layoutResId, bubble, false), null);
	}

	public View getCenterView() {
		return centerView;
	}

	public void setUpArrow(int resId) {
		upArrow.setImageResource(resId);
	}

	public void setDownArrow(int resId) {
		downArrow.setImageResource(resId);
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		bubble.setPadding(left, top, right, bottom);
	}

	/** Space kept between the bubble and the screen edges. */
	public void setBubblePadding(int left, int top, int right, int bottom) {
		bubblePadding.set(left, top, right, bottom);
		requestLayout();
	}

	/** Shows the bubble at the rectangles, fading in over the duration when animate is set. */
	public void showAt(Rect[] rects, boolean animate, int duration) {
		anchors = rects == null ? new Rect[0] : rects;
		setVisibility(View.VISIBLE);
		// onLayout places the bubble from the anchors, so they are stored before this request.
		requestLayout();
		if (animate) {
			AnimationSet show = createShowAnimation(anchorX(), true);
			show.setDuration(duration);
			bubble.startAnimation(show);
		}
	}

	/** Plays the hide animation (200 ms), then runs the action. */
	public void runAfterAnimation(Runnable action) {
		AnimationSet hide = createHideAnimation(anchorX(), true);
		hide.setDuration(200);
		hide.setFillAfter(true);
		bubble.startAnimation(hide);
		// The action is posted on the main thread 200 ms later to match the animation length, not
		// on the animation's end; fill-after keeps the bubble faded out meanwhile.
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(action, 200);
	}

	protected AnimationSet createShowAnimation(int anchorX, boolean expanded) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(0f, 1f));
		return set;
	}

	protected AnimationSet createHideAnimation(int anchorX, boolean expanded) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(1f, 0f));
		return set;
	}

	/**
	 * Smallest rectangle holding every anchor, or null when there are none; it starts from a copy
	 * of the first, so the caller's rectangles are not changed.
	 */
	private Rect union() {
		Rect all = null;
		for (Rect rect : anchors) {
			if (all == null) {
				all = new Rect(rect);
			} else {
				all.union(rect);
			}
		}
		return all;
	}

	private int anchorX() {
		Rect all = union();
		return all == null ? getWidth() / 2 : all.centerX();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Rect all = union();
		int width = right - left;
		int height = bottom - top;
		int bw = bubble.getMeasuredWidth();
		int bh = bubble.getMeasuredHeight();
		int cx = all == null ? width / 2 : all.centerX();
		// The right bound is applied first and the left one wins, so a bubble wider than the space
		// sits at the left padding. For a width of 1080, a bubble of 400, padding 20 and a union
		// centre of 1000, the 800 is cut to 660.
		int x = Math.max(bubblePadding.left, Math.min(cx - bw / 2, width - bubblePadding.right - bw));
		// Above is chosen only when the union's top leaves room for the bubble and an arrow inside
		// the top padding; with no anchors it is false.
		boolean above = all != null && all.top - bh - upArrow.getMeasuredHeight() >= bubblePadding.top;
		int y;
		if (all == null) {
			y = (height - bh) / 2;
		} else if (above) {
			y = all.top - bh - downArrow.getMeasuredHeight();
		} else {
			// Below the union, but pulled up so the bubble ends at the bottom padding, in which
			// case it may overlap the anchors.
			y = Math.min(all.bottom + upArrow.getMeasuredHeight(), height - bubblePadding.bottom - bh);
		}
		bubble.layout(x, y, x + bw, y + bh);
		ImageView arrow = above ? downArrow : upArrow;
		ImageView other = above ? upArrow : downArrow;
		other.setVisibility(View.GONE);
		arrow.setVisibility(all == null ? View.GONE : View.VISIBLE);
		int aw = arrow.getMeasuredWidth();
		int ah = arrow.getMeasuredHeight();
		int ay = above ? y + bh : y - ah;
		// The arrow is centred on the union's centre x rather than on the bubble, so it still
		// points at the anchors when the bubble is clamped.
		arrow.layout(cx - aw / 2, ay, cx - aw / 2 + aw, ay + ah);
	}
}
