package com.syteria.reader.ui.general;

import android.content.Context;

import com.syteria.core.ui.LinearSelectableView;

/**
 * The tab strip of a channel pager.
 */
public class TabView extends LinearSelectableView {
	public TabView(Context context) {
		super(context);
	}
}
