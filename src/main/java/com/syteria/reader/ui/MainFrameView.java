/*
 * Lays out children stacked at its own origin, with a separate path for children that have a
 * ChildMargins entry. For those, each pass builds a screen-sized rect shrunk by the child's
 * insets, maps it into this view's coordinates, and measures the child to exactly that size and
 * places it there. Other children are measured with the parent's specs and placed at the top-left,
 * and GONE ones are skipped. The view's own size is the largest child size, fitted to the parent's
 * specs.
 */
package com.syteria.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.syteria.core.ui.DensityUtil;

import java.util.HashMap;

public class MainFrameView extends ViewGroup {

	// insets of a child from the screen edges
	private static class ChildMargins {

		/**
		 * Pixel distances from each screen edge; right and bottom are subtracted from the display
		 * size.
		 */
		final Rect insets = new Rect();

	}

	/**
	 * Keyed by child view; a child with no entry takes the default measure and layout path.
	 */
	private final HashMap<View, ChildMargins> childMargins = new HashMap<View, ChildMargins>();

	public MainFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainFrameView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			// check for margin settings
			ChildMargins m = childMargins.get(child);

			// The GONE check sits only in the else branch, so an inset child is measured even when
			// GONE.
			if (m != null) {
				// calculate margins
				DisplayMetrics dm = getResources().getDisplayMetrics();

				Rect bounds = DensityUtil.rectPool.acquire();
				// E.g. a 1080x1920 screen with insets left 0, top 100, right 0, bottom 200 gives
				// (0,100,1080,1720): an exact 1080x1620 spec once mapped.
				bounds.set(m.insets.left, m.insets.top, dm.widthPixels
						- m.insets.right, dm.heightPixels - m.insets.bottom);
				// map the screen rect into this view
				DensityUtil.mapFromScreen(bounds, this);

				child.measure(MeasureSpec.makeMeasureSpec(bounds.width(),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						bounds.height(), MeasureSpec.EXACTLY));
				// The pooled rect is borrowed per child and returned here after measuring.
				DensityUtil.rectPool.release(bounds);
			} else {
				if (child.getVisibility() == View.GONE)
					continue;

				child.measure(widthMeasureSpec, heightMeasureSpec);
			}

			w = Math.max(w, child.getMeasuredWidth());
			h = Math.max(h, child.getMeasuredHeight());
		}

		// resolveSize fits the largest child size into the constraints the parent passed.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			// check for margin settings
			ChildMargins m = childMargins.get(child);

			if (m != null) {
				// calculate margins
				DisplayMetrics dm = getResources().getDisplayMetrics();

				Rect bounds = DensityUtil.rectPool.acquire();
				bounds.set(m.insets.left, m.insets.top, dm.widthPixels
						- m.insets.right, dm.heightPixels - m.insets.bottom);
				// map the screen rect into this view
				DensityUtil.mapFromScreen(bounds, this);

				// The bounds are recomputed the same way as in onMeasure, so the placed size
				// matches the exact size measured there.
				child.layout(bounds.left, bounds.top, bounds.right,
						bounds.bottom);

				DensityUtil.rectPool.release(bounds);
			} else {
				if (child.getVisibility() == View.GONE)
					continue;

				// Other children sit at this view's origin at their measured size.
				child.layout(0, 0, child.getMeasuredWidth(),
						child.getMeasuredHeight());
			}
		}
	}
}
