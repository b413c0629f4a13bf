/*
 * Abstract FrameLayout that reads android:scaleType into a field for subclasses and turns drawing
 * on so that their onDraw runs.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;

public abstract class BorderView extends FrameLayout {

	protected ScaleType scaleType = ScaleType.FIT_XY;

	public BorderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.scaleType });
		// The attribute's integer is used as an index into ScaleType.values(); when the attribute
		// is absent, FIT_XY's ordinal is the default.
		this.scaleType = ScaleType.values()[a.getInteger(0, this.scaleType.ordinal())];
		a.recycle();

		// A FrameLayout skips its own drawing by default, so without this onDraw would not be
		// called.
		setWillNotDraw(false);
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		// Requests a layout, not just a redraw, because the scale type can change how subclasses
		// size their content.
		requestLayout();
	}

}
