/*
 * Reserves the right half of its measured width as padding, so children are laid out in the left
 * half; in the layout editor no padding is applied and no reading feature is looked up.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.syteria.core.app.ManagedContextWrapper;

public class NavigationFrameView extends FrameLayout {

	private final ReadingFeature navigator;
	
	public NavigationFrameView(Context context) {
		this(context, null);
	}
	
	public NavigationFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			navigator = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);
		} else {
			navigator = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int paddingRight = 0;
		if (!isInEditMode()) {
			paddingRight = getMeasuredWidth() / 2;
		}
		// Measures a second time only when the padding changes, so a stable width does not trigger
		// repeated padding updates.
		if (getPaddingRight() != paddingRight) {
			setPadding(0, 0, paddingRight, 0);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
