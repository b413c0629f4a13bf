/*
 * FrameLayout that caps its width and height at optional maximums read from android:maxWidth and
 * android:maxHeight. It applies the caps by rewriting the parent's measure specs before
 * FrameLayout measures.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxView extends FrameLayout {

	/**
	 * -1 means no cap, and any negative value also disables the cap in onMeasure.
	 */
	private int maxWidth = -1;
	private int maxHeight = -1;

	public BoxView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth, android.R.attr.maxHeight });
		maxWidth = a.getDimensionPixelSize(0, -1);
		maxHeight = a.getDimensionPixelSize(1, -1);
		a.recycle();
	}

	public BoxView(Context context) {
		this(context, null);
	}

	public void setMaxWidth(int maxWidth) {
		// Only a changed value triggers a new layout.
		if (this.maxWidth != maxWidth) {
			this.maxWidth = maxWidth;
			requestLayout();
		}
	}

	public void setMaxHeight(int maxHeight) {
		if (this.maxHeight != maxHeight) {
			this.maxHeight = maxHeight;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes the parent offered; they are ignored in UNSPECIFIED mode.
		int maxwidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxheight = MeasureSpec.getSize(heightMeasureSpec);

		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		// With no size from the parent, the cap becomes an AT_MOST bound, so content may still
		// come out smaller.
		case MeasureSpec.UNSPECIFIED:
			if (maxWidth >= 0)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
			break;
		// For example, AT_MOST 400 with maxWidth 300 becomes AT_MOST 300, while maxWidth 500
		// leaves AT_MOST 400.
		case MeasureSpec.AT_MOST:
			if (maxWidth >= 0)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxWidth, maxwidth), MeasureSpec.AT_MOST);
			break;
		// The mode stays exact but the size shrinks: EXACTLY 500 with maxWidth 300 becomes EXACTLY
		// 300.
		case MeasureSpec.EXACTLY:
			if (maxWidth >= 0)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxWidth, maxwidth), MeasureSpec.EXACTLY);
			break;
		default:
			assert false;
		}

		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		// Height follows the same rules as width, using maxHeight.
		case MeasureSpec.UNSPECIFIED:
			if (maxHeight >= 0)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			break;
		case MeasureSpec.AT_MOST:
			if (maxHeight >= 0)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxHeight, maxheight), MeasureSpec.AT_MOST);
			break;
		case MeasureSpec.EXACTLY:
			if (maxHeight >= 0)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxHeight, maxheight), MeasureSpec.EXACTLY);
			break;
		default:
			assert false;
		}

		// FrameLayout measures its children against the capped specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
