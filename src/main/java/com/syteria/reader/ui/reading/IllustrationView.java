/*
 * Image view for illustration pages: it expects IllustrationPage items and reports zoom relative
 * to the watching view's minimum, so minimum zoom reads as 1.
 */
package com.syteria.reader.ui.reading;

import com.syteria.reader.domain.book.IllustrationPage;
import com.syteria.reader.domain.book.PageItem;

public class IllustrationView extends DocImageView {

	@Override
	public DocImageWatchingView createWatchingView(PageItem pageItem) {
		return new IllustrationWatchingView(getContext(),
				(IllustrationPage) pageItem);
	}

	@Override
	public float getZoomFactor() {
		return getWatchingView().getZoomFactor()
				/ getWatchingView().getMinZoomFactor();
	}

	protected IllustrationView() {
		super(null, null, null);
	}

}
