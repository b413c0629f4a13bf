/*
 * Sets up a GridItemsView as a single-column list with a scroll thumb and an over-scroll limit
 * taken from UiUtils.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

import com.syteria.core.ui.GridItemsView;

public class DkListView extends GridItemsView {

	public DkListView(final Context context) {
		this(context, null);
	}
	
	public DkListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(1);
		setThumbEnabled(true);
		setMaxOverScrollHeight(UiUtils.getMaxOverScrollHeight(getContext()));
	}
}
