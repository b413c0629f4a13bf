/*
 * Reports the paragraph under a tap to a listener that implements ParagraphListener, along with
 * this gesture and the view. When the reading host is ready, a DragHandler turns events into taps.
 * getParagraphAt asks the page drawable for a hit target at the rounded tap point, then
 * lineHeight/2 above it, then lineHeight/2 below it. A found paragraph goes to onParagraphSelected
 * and completes the gesture; a listener of another type makes the gesture release the touch.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.ParagraphModel;
import com.syteria.reader.ui.reading.ReadingFeature;

public class ParagraphGesture extends ReadingItem {
	public interface ParagraphListener extends TouchListener {
		void onParagraphSelected(ReadingItem source, View view, ParagraphModel model);
	}
	
	private final DragHandler tapDetector = new DragHandler();
	private final ReadingFeature readerView;

	public ParagraphGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		tapDetector.attach(view, visible);
	}
	
	@Override
	protected void onTouch(final View view, final MotionEvent event, final boolean consumed, final TouchListener listener) {
		if (!(listener instanceof ParagraphListener)) {
			setHandled(false);
			return;
		}

		final ParagraphListener paraListener = (ParagraphListener)listener;

		// Until the host is ready, events are dropped without feeding the detector.
		if (!readerView.getReadingHost().isReady()) return;
		
		tapDetector.track(view, event, consumed, new DragHandler.DragListener() {
			@Override
			public void onTap(ReadingItem source, View view, PointF start) {
				Point point = new Point(Math.round(start.x), Math.round(start.y));
				ParagraphModel target = getParagraphAt(point);
				if (target != null) {
					// ParagraphGesture.this is passed instead of the callback's source argument,
					// so the listener always sees this gesture as the source.
					paraListener.onParagraphSelected(ParagraphGesture.this, view,  target);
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
	 * Returns the first non-null hit target among three probes. With lineHeight 30, a tap at y=150
	 * probes 150, 135 and 165. Returns null when there is no drawable or every probe misses.
	 */
	private ParagraphModel getParagraphAt(Point point) {
		ParagraphModel target = null;
		PageDrawable drawable = readerView.getPageDrawable();
		if (drawable == null) {
			return target;
		}

		target = drawable.getHitTarget(point);
		if (target == null) {
			target = drawable.getHitTarget(new Point(point.x, point.y - drawable.getTheme().lineHeight / 2));
		}

		if(target==null){
			  point=new Point(point.x,point.y+drawable.getTheme().lineHeight/2);
			  target=drawable.getHitTarget(point);
		}

		return target;
	}
}
