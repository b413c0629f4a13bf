/*
 * Hands the page snapshot bitmap under a tap to a listener that implements BitmapListener. Once
 * the reading host is ready, a DragHandler detects taps. getBitmapAt asks the page drawable for a
 * snapshot at the rounded point, then half a line higher, then half a line lower. A found bitmap
 * goes to onBitmapSelected and completes the gesture; a miss leaves the handled state as it was.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.ui.reading.ReadingFeature;

public class PageBitmapGesture extends ReadingItem {
	public interface BitmapListener extends TouchListener {
		void onBitmapSelected(Bitmap bitmap);
	}
	
	private final DragHandler tapDetector = new DragHandler();
	private final ReadingFeature readerView;

	public PageBitmapGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		tapDetector.attach(view, visible);
	}

	@Override
	protected void onTouch(final View view, final MotionEvent event, final boolean consumed, final TouchListener listener) {
		// Without the bitmap callback there is nowhere to deliver a result, so the touch goes to
		// other gestures.
		if (!(listener instanceof BitmapListener)) {
			setHandled(false);
			return;
		}

		final BitmapListener bitmapListener = (BitmapListener)listener;

		if (!readerView.getReadingHost().isReady()) return;

		tapDetector.track(view, event, consumed, new DragHandler.DragListener() {
			@Override
			public void onTap(ReadingItem source, View view, PointF start) {
				// Coordinates are rounded, not truncated: 10.5 becomes 11.
				Point point = new Point(Math.round(start.x), Math.round(start.y));
				Bitmap bitmap = getBitmapAt(point);
				if (bitmap != null) {
					bitmapListener.onBitmapSelected(bitmap);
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

	/**
	 * Probes the tap point, then tap y minus lineHeight/2, then tap y plus lineHeight/2; with
	 * lineHeight 36, a tap at y=200 checks 200, 182 and 218. Returns null when there is no
	 * drawable or all three probes miss.
	 */
	protected Bitmap getBitmapAt(Point point) {
		Bitmap bitmap = null;
		PageDrawable drawable = readerView.getPageDrawable();
		if (drawable == null) {
			return bitmap;
		}

		bitmap = drawable.getSnapshotAt(point);
		if (bitmap == null) {
			bitmap = drawable.getSnapshotAt(new Point(point.x, point.y - drawable.getTheme().lineHeight / 2));
		}

		if (bitmap == null) {
			point = new Point(point.x, point.y + drawable.getTheme().lineHeight/2);
			bitmap = drawable.getSnapshotAt(point);
		}

		return bitmap;
	}
}
