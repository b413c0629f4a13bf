/*
 * Lays pages out in a horizontally scrolling row with the scroll thumb turned off, and scrolls to
 * a page by its left edge. When a drag or a fling comes to rest, onScrollStateChanged finds the
 * visible page whose left edge is closest to the viewport's left and scrolls to it in 300 ms,
 * unless it is already aligned.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import com.syteria.core.ui.LinearScrollView;

/**
 * Pages side by side that scroll horizontally; a scroll that comes to rest settles on the page
 * showing most.
 */
public class FlipperView extends LinearScrollView {
	public FlipperView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setThumbEnabled(false);
	}

	public void addPageView(View view, LinearLayout.LayoutParams params) {
		addView(view, params);
	}

	/** Scrolls to a page in 300 ms. */
	public void scrollToChild(int index, Runnable onFinish, Runnable onCancel) {
		final View child = getChildAt(index);
		// An index out of range gives no child, so nothing scrolls and neither callback runs.
		if (child != null) {
			scrollSmoothlyTo(child.getLeft(), 0, 300, onFinish, onCancel);
		}
	}

	/** Shows a page at once. */
	public void snapToChild(int index) {
		final View child = getChildAt(index);
		if (child != null) {
			scrollContentTo(child.getLeft(), 0);
		}
	}

	/** The page under the viewport's centre, or -1. */
	public int getShowingChildIndex() {
		final Rect viewport = getViewportBounds();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Gone pages are skipped; a page matches when its half-open span from left to right
			// holds the viewport's centre x.
			if (child.getVisibility() != GONE && child.getLeft() <= viewport.centerX() && viewport.centerX() < child.getRight()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
		super.onScrollStateChanged(oldState, newState);
		// Only a drag or a fling coming to rest triggers the snap.
		if (newState == ScrollState.IDLE && (oldState == ScrollState.FLING || oldState == ScrollState.DRAG)) {
			final Rect viewport = getViewportBounds();
			int nearest = -1;
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				// With 1000 px pages and the viewport's left at 1400, page 1 (left 1000) is 400
				// away and page 2 (left 2000) is 600 away, so the view snaps back to page 1.
				if (child.getVisibility() != GONE && (nearest < 0
						|| Math.abs(child.getLeft() - viewport.left) < Math.abs(getChildAt(nearest).getLeft() - viewport.left))) {
					nearest = i;
				}
			}
			if (nearest >= 0 && getChildAt(nearest).getLeft() != viewport.left) {
				scrollToChild(nearest, null, null);
			}
		}
	}
}
