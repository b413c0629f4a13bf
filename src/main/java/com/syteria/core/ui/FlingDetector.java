package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports the release velocity (pixels per second) of a one-finger move that ends fast enough.
 */
public class FlingDetector extends ReadingItem {
	public interface FlingListener extends PointerListener {
		/** point is where the finger left the screen (a pager settles on the page under it). */
		default void onFling(ReadingItem source, View view, PointF point, PointF velocity) {
		}
	}

	private VelocityTracker tracker = null;
	private float minVelocity = -1f;

	public void setMinVelocity(float velocity) {
		minVelocity = velocity;
	}

	@Override
	protected void onReset(View view, boolean restart) {
		if (restart && tracker != null) {
			tracker.recycle();
			tracker = null;
		}
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof FlingListener)) {
			setDetecting(false);
			return;
		}
		FlingListener flingListener = (FlingListener) listener;
		PointF point = new PointF(event.getX(), event.getY());
		int action = event.getActionMasked();
		if (consumed || event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
			if (tracker != null) {
				flingListener.onCancel(view, point);
				tracker.recycle();
				tracker = null;
			}
			setDetecting(false);
			return;
		}
		// A detector handed a gesture already under way starts from the first move it sees.
		if (action == MotionEvent.ACTION_DOWN || (tracker == null && action == MotionEvent.ACTION_MOVE)) {
			tracker = VelocityTracker.obtain();
			flingListener.onStart(view, point);
		}
		if (tracker == null) {
			return;
		}
		tracker.addMovement(event);
		if (action == MotionEvent.ACTION_MOVE) {
			flingListener.onTouchMove(view, point);
		} else if (action == MotionEvent.ACTION_UP) {
			tracker.computeCurrentVelocity(1000);
			PointF velocity = new PointF(tracker.getXVelocity(), tracker.getYVelocity());
			tracker.recycle();
			tracker = null;
			float min = minVelocity >= 0 ? minVelocity : ViewConfiguration.get(view.getContext()).getScaledMinimumFlingVelocity();
			if (Math.hypot(velocity.x, velocity.y) >= min) {
				flingListener.onFling(this, view, new PointF(point.x, point.y), velocity);
			}
			flingListener.onEnd(view, point);
			setDetecting(false);
		}
	}
}
