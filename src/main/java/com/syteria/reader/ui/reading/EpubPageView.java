/*
 * Page view for this document type that also passes a new status color to its foreground view when
 * that view is a PageIndexListener. Page changes go straight to the superclass.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.view.View;

import com.syteria.reader.ui.general.PagesView;

public class EpubPageView extends DocPageView {
	public EpubPageView(Context context, PagesView.PageLayout pl, ReadingController2 page) {
		super(context, pl, page);
	}

	@Override
	protected void onPageChanged(Page2 page) {
		super.onPageChanged(page);
	}

	@Override
	public void setStatusColor(int color) {
		super.setStatusColor(color);

		final View view = getForegroundView();
		// The color reaches the foreground view through onIndexChanged.
		if (view != null && view instanceof PageIndexListener) {
			((PageIndexListener) view).onIndexChanged(color);
		}
	}
}
