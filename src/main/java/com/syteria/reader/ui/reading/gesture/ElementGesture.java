/*
 * Reports the audio hit area under a tap to a listener that implements ElementListener. Once the
 * reading host is ready, events go to a DragHandler. Its tap callback rounds the point and calls
 * getElementAt, which probes the page drawable at the tap, then half a line above it, then half a
 * line below it. A found area goes to onElementSelected and completes the gesture; a tap over
 * nothing leaves the handled state as it was.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.book.AudioHitArea;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.ui.reading.ReadingFeature;

public class ElementGesture extends ReadingItem {
	public interface ElementListener extends TouchListener {
		void onElementSelected(AudioHitArea target);
	}
	
	private final DragHandler tapDetector = new DragHandler();
	private final ReadingFeature readerView;

	public ElementGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		tapDetector.attach(view, visible);
	}

	@Override
	protected void onTouch(final View view, final MotionEvent event, final boolean consumed, final TouchListener listener) {
		// A listener without the element callback cannot receive a result, so the gesture steps
		// aside for this touch.
		if (!(listener instanceof ElementListener)) {
			setHandled(false);
			return;
		}

		final ElementListener elementListener = (ElementListener)listener;

		// Until the host is ready, events are dropped without feeding the detector or changing the
		// handled state.
		if (!readerView.getReadingHost().isReady()) return;

		tapDetector.track(view, event, consumed, new DragHandler.DragListener() {
			@Override
			public void onTap(ReadingItem source, View view, PointF start) {
				Point point = new Point(Math.round(start.x), Math.round(start.y));
				AudioHitArea target = getElementAt(point);
				if (target != null) {
					elementListener.onElementSelected(target);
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
	 * Returns the first hit of three probes: the tap point, then lineHeight/2 above it, then
	 * lineHeight/2 below it. With lineHeight 40 and a tap at (100, 300), it probes y=300, 280 and
	 * 320. Integer division drops the remainder, so lineHeight 41 also gives an offset of 20.
	 * Returns null when there is no drawable or all probes miss.
	 */
	protected AudioHitArea getElementAt(Point point) {
		AudioHitArea target = null;
		PageDrawable drawable = readerView.getPageDrawable();
		if (drawable == null) {
			return target;
		}
		
		target = drawable.getAudioHitAt(point);
		if (target == null) {
			target = drawable.getAudioHitAt(new Point(point.x, point.y - drawable.getTheme().lineHeight / 2));
		}
		if(target==null){
			  point=new Point(point.x,point.y+drawable.getTheme().lineHeight/2);
			  target=drawable.getAudioHitAt(point);
		}
		return target;
	}
	
}
