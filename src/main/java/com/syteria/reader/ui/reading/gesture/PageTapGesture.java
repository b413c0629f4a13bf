package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.ReadingItem;
import com.syteria.core.ui.TapHandler;
import com.syteria.reader.ui.reading.PageScrollMode;
import com.syteria.reader.ui.reading.ReadingFeature;

/**
 * Turns the page on a tap outside the centre third (the centre belongs to the menu, see
 * EdgeTapGestureHandler): the left third, or the top third of the middle column, goes back; the
 * right third, or the bottom third of the middle column, goes on. In vertical scroll mode the
 * same taps scroll by a screen.
 */
public class PageTapGesture extends ReadingItem {
	private final ReadingFeature reader;
	private final TapHandler tapHelper = new TapHandler();

	public PageTapGesture(ReadingFeature reader) {
		this.reader = reader;
	}

	@Override
	protected void onReset(View view, boolean enabled) {
		tapHelper.reset(view, enabled || !tapHelper.isDetecting());
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (reader.isLocked() || !reader.getReadingHost().isReady()) {
			setDetecting(false);
			return;
		}
		tapHelper.touch(view, event, consumed, new TapHandler.TapListener() {
			@Override
			public void onTap(View view, PointF point) {
				int direction = directionAt(view, point);
				if (direction == 0) {
					return;
				}
				boolean scroll = reader.getPageScrollMode() == PageScrollMode.TOP_TO_BOTTOM;
				if (direction > 0) {
					if (scroll) reader.scrollForward(null, null); else reader.pageForward();
				} else {
					if (scroll) reader.scrollBackward(null, null); else reader.pageBackward();
				}
				finish();
			}
		});
		setDetecting(isDetecting() && tapHelper.isDetecting());
	}

	/** 1 = next page, -1 = previous page, 0 = the centre third (no turn). */
	static int directionAt(View view, PointF point) {
		float w = view.getWidth();
		float h = view.getHeight();
		RectF centre = new RectF(0, 0, w, h);
		centre.inset(w / 3, h / 3);
		if (centre.contains(point.x, point.y)) {
			return 0;
		}
		if (point.x < w / 3) return -1;
		if (point.x > w * 2 / 3) return 1;
		return point.y < h / 3 ? -1 : 1;
	}
}
