/*
 * Shows a reading tip popup for a region, with at most one visible at a time, and keeps the host's
 * counter raised while a popup is out: it is increased on show and decreased by the runnable
 * handed to the popup.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;

import com.syteria.reader.domain.book.RegionModel;

public class ReadingHintPresenter {
	private final Activity activity;
	private final ReadingFeature host;
	private ReadingTipPopup popup;

	public ReadingHintPresenter(Activity activity, ReadingFeature host) {
		this.activity = activity;
		this.host = host;
	}

    private void showPopup(RegionModel item, Rect rect) {
        host.increaseAsteroidsCount();
        popup = new ReadingTipPopup(activity, host, new Runnable() {
            @Override
            public void run() {
                host.decreaseAsteroidsCount();
            }
        });
        popup.showForItem(rect, item);
    }

	public void showIfIdle(RegionModel item, Rect rect) {
		if (popup == null || !popup.isShowing()) {
            showPopup(item, rect);
		}
	}

}
