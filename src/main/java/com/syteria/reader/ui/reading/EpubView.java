package com.syteria.reader.ui.reading;

import android.content.Context;

import com.syteria.reader.ui.general.PagesView;

/**
 * The reading view of EPUB books: its pages are EpubPageViews.
 */
public class EpubView extends ReadingView {
	public EpubView(Context context, ViewListener listener) {
		super(context, listener);
	}

	@Override
	protected DocPageView createPageView(PagesView.PageLayout holder) {
		return new EpubPageView(getContext(), holder, getReadingFeature());
	}
}
