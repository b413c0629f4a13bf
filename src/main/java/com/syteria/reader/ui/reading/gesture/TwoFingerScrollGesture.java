/*
 * Turns a two-finger vertical pan into scroll amounts for a ScrollListener. An AngleTracker with a
 * 45..135 degree window gets every event, with no readiness check. Each drag with exactly two
 * pointers sends -delta.y divided by getScale(view, 200) and marks scrolling; any other pointer
 * count releases the touch.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.AngleTracker;
import com.syteria.core.ui.ReadingItem;

public class TwoFingerScrollGesture extends ReadingItem {
	public interface ScrollListener extends TouchListener {
		void onScroll(float deltaY);
	}

	private final AngleTracker panDetector = new AngleTracker();

	public TwoFingerScrollGesture() {
	}
	
	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		panDetector.attach(view, visible);
		// The 45..135 degree window is set again on every visibility change.
		panDetector.setStartAngle(45);
		panDetector.setEndAngle(135);
	}

	@Override
	protected void onTouch(final View view, final MotionEvent event, final boolean consumed, TouchListener listener) {
		if (!(listener instanceof ScrollListener)) {
			setHandled(false);
			return;
		}
		final ScrollListener scrollListener = (ScrollListener)listener;
		panDetector.track(view, event, consumed, new AngleTracker.AngleListener() {
			@Override
			public void onDrag(ReadingItem source, View view, PointF start, PointF delta) {
				if (event.getPointerCount() != 2) {
					// only handle the 2-pointer
					setHandled(false);
					return;
				}

				float scale = getScale(view, 200);
				// The drag delta is negated and divided by the scale: a delta.y of 40 with a scale
				// of 2 gives onScroll(-20).
				scrollListener.onScroll(-delta.y / scale);
				setScrolling(true);
			}

			@Override
			public void onStart(View view, PointF point) {
			}

			@Override
			public void onEnd(View view, PointF point) {
			}

			@Override
			public void onCancel(View view, PointF point) {
			}
		});
	}

}
