/*
 * Builds a horizontal title bar in code: a fixed-width "<" text acting as the back button, and a
 * single-line title that takes the rest of the width. A click on the button calls onBackPressed on
 * the activity found from the view's context. setHasBackButton, setTitle and applyDefaultStyle can
 * be called in any order after construction.
 */
package com.syteria.reader.ui.general;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syteria.core.ui.DensityUtil;

/**
 * The title bar of a page: an optional back button (it goes back as the system back key does)
 * and the title.
 */
public class HeaderView extends LinearLayout {
	private final TextView backButton;
	private final TextView titleView;

	public HeaderView(Context context) {
		this(context, null);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		backButton = new TextView(context);
		backButton.setText("<");
		backButton.setGravity(Gravity.CENTER);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = DensityUtil.getActivity(getContext());
				// When no activity is found from the context, the click does nothing.
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
		titleView = new TextView(context);
		titleView.setSingleLine(true);
		// The button is 48dp wide and as tall as the bar. The title gets zero width and weight 1,
		// so it fills whatever is left and its single line is cut rather than pushing the button
		// off.
		addView(backButton, new LayoutParams(DensityUtil.dip2px(context, 48), LayoutParams.MATCH_PARENT));
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public void setHasBackButton(boolean hasBackButton) {
		// GONE rather than INVISIBLE, so the title moves left into the freed 48dp.
		backButton.setVisibility(hasBackButton ? View.VISIBLE : View.GONE);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	/** The standard look: 48dp high, 18sp dark title, light background. */
	public void applyDefaultStyle() {
		setMinimumHeight(DensityUtil.dip2px(getContext(), 48));
		setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		backButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		// Only horizontal padding is set; the gravity set in the constructor keeps the children
		// vertically centred.
		int padding = DensityUtil.dip2px(getContext(), 8);
		setPadding(padding, 0, padding, 0);
	}
}
