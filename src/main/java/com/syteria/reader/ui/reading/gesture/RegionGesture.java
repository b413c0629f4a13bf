/*
 * Reports a region model, its rectangle and the character index under a tap to a RegionListener.
 * Once the reading host is ready, a DragHandler detects taps. The page drawable turns the rounded
 * tap point into a character index, and that index is used to fetch both the note model and the
 * table rect. The gesture completes only when the index is non-negative.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.book.RegionModel;
import com.syteria.reader.ui.reading.ReadingFeature;

public class RegionGesture extends ReadingItem {
	public interface RegionListener extends TouchListener {
		void onRegionSelected(RegionModel model, Rect bounds, int anchor);
	}
	
	private final DragHandler tapDetector = new DragHandler();
	private final ReadingFeature readerView;

	public RegionGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		tapDetector.attach(view, visible);
	}

	@Override
	protected void onTouch(final View view, final MotionEvent event, final boolean consumed, final TouchListener listener) {
		// A listener without the region callback releases the touch to other gestures.
		if (!(listener instanceof RegionListener)) {
			setHandled(false);
			return;
		}

		final RegionListener regionListener = (RegionListener)listener;

		if (!readerView.getReadingHost().isReady()) return;
		
		tapDetector.track(view, event, consumed, new DragHandler.DragListener() {
			@Override
			public void onTap(ReadingItem source, View view, PointF start) {
				Point point = new Point(Math.round(start.x), Math.round(start.y));
				int anchor = readerView.getPageDrawable().getCharIndexAt(point);
				// A negative index means the tap passes without a callback; unlike the paragraph
				// and element gestures, there is no half-line retry.
				if (anchor >= 0) {
					RegionModel model = readerView.getPageDrawable().getNoteAt(anchor);
					Rect bounds = readerView.getPageDrawable().getTableRect(anchor);
					// The model and the bounds come from separate lookups on the same anchor, so
					// both describe the same character position.
					regionListener.onRegionSelected(model, bounds, anchor);
					setCompleted(true);
				}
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
