/*
 * Tracks a two-finger rotation across a stream of touch events. The second finger going down
 * records the angle of the line between the fingers and starts the rotation; each later move
 * reports the signed change since the previous move, and a finger lifting ends it. A consumed or
 * cancelled event reports onRotateCancel, but only if a rotation was under way. lastAngle and
 * rotating carry over between calls, so one gesture's events must arrive in order.
 */
package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger rotation detector: each move reports the focus and the angle (radians) the line
 * between the fingers turned since the previous move.
 */
public class RotateHandler extends ReadingItem {
	public interface RotateListener extends PointerListener {
		default void onRotate(View view, PointF focus, float radians) {
		}

		default void onRotateStart(View view, PointF focus) {
		}

		default void onRotateEnd(View view, PointF focus) {
		}

		default void onRotateCancel(View view, PointF focus) {
		}
	}

	private double lastAngle = 0;
	private boolean rotating = false;

	@Override
	protected void onReset(View view, boolean restart) {
		if (restart) {
			rotating = false;
		}
	}

	/**
	 * Angle in radians, from -π to π, of the line from pointer 0 to pointer 1; needs at least two
	 * pointers. With pointer 1 straight below pointer 0 (y grows downward) it is π/2.
	 */
	private static double angleOf(MotionEvent event) {
		return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof RotateListener)) {
			setDetecting(false);
			return;
		}
		RotateListener rotateListener = (RotateListener) listener;
		PointF focus = AngleTracker.focusOf(event);
		int action = event.getActionMasked();
		if (consumed || action == MotionEvent.ACTION_CANCEL) {
			if (rotating) {
				rotateListener.onRotateCancel(view, focus);
			}
			rotating = false;
			setDetecting(false);
			return;
		}
		// Starts only when exactly two pointers are down, so a third finger touching down does not
		// restart the rotation.
		if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
			lastAngle = angleOf(event);
			rotating = true;
			rotateListener.onRotateStart(view, focus);
		} else if (action == MotionEvent.ACTION_MOVE && rotating && event.getPointerCount() >= 2) {
			double angle = angleOf(event);
			// The raw difference is wrapped into -π..π. For example, going from 3.1 to -3.1 gives
			// -6.2, and adding 2π turns it into a small turn of about 0.08 rather than almost a
			// full turn.
			double turn = angle - lastAngle;
			if (turn > Math.PI) {
				turn -= 2 * Math.PI;
			} else if (turn < -Math.PI) {
				turn += 2 * Math.PI;
			}
			lastAngle = angle;
			// A zero turn is not reported.
			if (turn != 0) {
				rotateListener.onRotate(view, focus, (float) turn);
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
			if (rotating) {
				rotating = false;
				rotateListener.onRotateEnd(view, focus);
			}
			// Lifting one of several fingers ends the rotation; detection stops only when the last
			// finger lifts.
			if (action == MotionEvent.ACTION_UP) {
				setDetecting(false);
			}
		}
	}
}
