/*
 * Turns a near-vertical drag into swipe callbacks on a SwipeListener, but not in top-to-bottom
 * scroll mode and not while the reading view is locked. An AngleTracker limited to 75–105 degrees
 * reports moves. The first qualifying move sets swiped, holds and consumes the touch, and calls
 * onSwipeStart; later moves call onSwipe with the tracker's offset. On release, onSwipeEnd(false)
 * ends a swipe, and onSwipeEnd(true) is sent when the listener was shown but no swipe happened.
 * onVisibilityChanged clears swiped and sets the tracker's angle and distance limits.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.AngleTracker;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.general.UiUtils;
import com.syteria.reader.ui.reading.PageScrollMode;
import com.syteria.reader.ui.reading.ReadingFeature;

public class PageSwipeHandler extends ReadingItem {
	public static interface SwipeListener
	{

		public abstract void onSwipeStart();

		public abstract void onSwipe(float dx,
				float dy);

		public abstract void onSwipeEnd(boolean flag);

		public abstract boolean isShown();

		public abstract boolean isAnimating();
	}

	private PageSwipeHandler.SwipeListener listener;
	private ReadingFeature readingView;
	private AngleTracker scrollDetector = new AngleTracker();
	/**
	 * Set by the first accepted move and cleared only in onVisibilityChanged.
	 */
	private boolean swiped;

	public PageSwipeHandler(ReadingFeature readingView, PageSwipeHandler.SwipeListener listener) {
		this.readingView = readingView;
		this.listener = listener;
	}

	@Override
	protected void onTouch(
			final View view,
			final MotionEvent event,
			final boolean switched,
			final ReadingItem.TouchListener touchListener) {
		if (readingView.getPageScrollMode() == PageScrollMode.TOP_TO_BOTTOM
				|| readingView.isLocked()) {
			setDetecting(false);
			return;
		}
		
		scrollDetector
				.detect(view, event, switched, new AngleTracker.AngleListener() {
					@Override
					public void onMove(ReadingItem arg0, View arg1,
							PointF arg2, PointF pointf) {
						
						if (!swiped) {
							// Before a swipe starts, a positive y offset while the listener is
							// hidden stops detection. Otherwise the swipe starts only when the
							// listener is not animating and a single finger is down.
							if (!listener.isShown()
									&& Float.compare(pointf.y, 0.0F) > 0) {
								setDetecting(false);
							} else if (!listener.isAnimating()
									&& event.getPointerCount() < 2) {
								swiped = true;
								
								setHolding(true);
								setConsumed(true);
								
								listener.onSwipeStart();
							}
						} else
							listener.onSwipe(pointf.x, pointf.y);
					}

					@Override
					public void onTouchDown(View view1, PointF pointf) {
					}

					@Override
					public void onTouchUp(View view1, PointF pointf) {
					}

					@Override
					public void onTouchCancel(View view1, PointF pointf) {
					}
				});

		// Nothing is ended while the listener is animating; a release on a shown listener without
		// a swipe still reports true.
		if (event.getActionMasked() == MotionEvent.ACTION_UP
				&& !listener.isAnimating()) {
			if (listener.isShown() && !swiped)
				listener.onSwipeEnd(true);
			else if (swiped)
				listener.onSwipeEnd(false);
		}
	}

	@Override
	protected void onVisibilityChanged(View view, boolean flag) {
		
		swiped = false;
		
		// The tracker restarts when the flag is set or when it is not tracking.
		scrollDetector.restart(view, flag || !scrollDetector.isTracking());
		scrollDetector.setMinAngle(75F);
		scrollDetector.setMaxAngle(105F);
		
		// With the flag clear and the listener animating or shown, any movement counts and the
		// item holds the touch stream; otherwise the drag must first pass the platform touch slop.
		if (!flag && (listener.isAnimating() || listener.isShown())) {
			scrollDetector.setMinDistance(0);
			
			setHolding(true);
		} else {
			scrollDetector.setMinDistance(UiUtils.getTouchSlop(view.getContext()));
		}
	}
}
