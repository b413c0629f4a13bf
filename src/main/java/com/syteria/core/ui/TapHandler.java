/*
 * Detects press, tap and long-press for one finger. A down records the start point, reports
 * onStart and onPress, and posts a long-press runnable on the view with the system long-press
 * timeout. A up reports onRelease, then onTap unless the long press already fired, then onEnd. A
 * consumed event, a move beyond the touch slop, a second pointer or a cancel all drop the pending
 * long press and, after a down, report onRelease followed by onCancel.
 */
package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Press, tap and long-press detector for one finger that stays within the touch slop.
 */
public class TapHandler extends ReadingItem {
	public interface TapListener extends PointerListener {
		default void onPress(View view, PointF point) {
		}

		default void onRelease(View view, PointF point) {
		}

		default void onTap(View view, PointF point) {
		}

		default void onLongPress(View view, PointF point) {
		}
	}

	private final PointF start = new PointF();
	private boolean down = false;
	private boolean longPressed = false;
	private Runnable longPress = null;
	/**
	 * The view the long-press runnable was posted to, so it can be removed from that same view
	 * later.
	 */
	private View pressedView = null;

	@Override
	protected void onReset(View view, boolean restart) {
		// Only a restart drops the pending long press and clears the flags.
		if (restart) {
			cancelLongPress();
			down = false;
			longPressed = false;
		}
	}

	private void cancelLongPress() {
		if (longPress != null && pressedView != null) {
			pressedView.removeCallbacks(longPress);
		}
		longPress = null;
	}

	@Override
	protected void onTouch(final View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof TapListener)) {
			setDetecting(false);
			return;
		}
		final TapListener tapListener = (TapListener) listener;
		PointF point = new PointF(event.getX(), event.getY());
		int action = event.getActionMasked();
		// Counts only once a down was seen. With a slop of 8 and a start at (10,10), a move to
		// (16,18) is 10 away and ends the gesture.
		boolean moved = action == MotionEvent.ACTION_MOVE && down
				&& Math.hypot(point.x - start.x, point.y - start.y) > getTouchSlop(view);
		// A second pointer ends the tap at once, even when it goes down without any movement.
		if (consumed || moved || event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
			cancelLongPress();
			if (down) {
				tapListener.onRelease(view, point);
				tapListener.onCancel(view, point);
			}
			down = false;
			setDetecting(false);
			return;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				start.set(point);
				down = true;
				longPressed = false;
				tapListener.onStart(view, point);
				tapListener.onPress(view, point);
				pressedView = view;
				longPress = new Runnable() {
					@Override
					public void run() {
						// The runnable acts only while the finger is still down and it is still
						// the current one, so a stale runnable that was never removed does
						// nothing.
						if (down && longPress == this) {
							longPressed = true;
							// Reported at the start point, not where the finger is now.
							tapListener.onLongPress(view, new PointF(start.x, start.y));
						}
					}
				};
				view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				if (down) {
					tapListener.onTouchMove(view, point);
				}
				break;
			case MotionEvent.ACTION_UP:
				// An up with no matching down is ignored, and setDetecting is not called.
				if (!down) {
					return;
				}
				cancelLongPress();
				down = false;
				tapListener.onRelease(view, point);
				if (!longPressed) {
					// A tap is reported at the start point; a long press suppresses it, though
					// onRelease and onEnd still follow.
					tapListener.onTap(view, new PointF(start.x, start.y));
				}
				tapListener.onEnd(view, point);
				setDetecting(false);
				break;
			default:
				break;
		}
	}
}
