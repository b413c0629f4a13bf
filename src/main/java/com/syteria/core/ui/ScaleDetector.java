/*
 * Tracks a two-finger pinch across a stream of touch events and forwards the plain down, move and
 * up events to the listener's pointer hooks. The second finger going down records the distance
 * between the fingers; each later move reports the ratio of the new distance to the last one, so
 * the factors multiply together over the gesture. Lifting a finger ends the pinch, and a consumed
 * or cancelled event reports onScaleCancel if a pinch was under way.
 */
package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger pinch detector: each move reports the focus and the factor by which the distance
 * between the fingers changed since the previous move.
 */
public class ScaleDetector extends ReadingItem {
	public interface ScaleListener extends PointerListener {
		default void onScale(ReadingItem source, View view, PointF focus, float factor) {
		}

		default void onScaleStart(View view, PointF focus) {
		}

		default void onScaleEnd(View view, PointF focus) {
		}

		default void onScaleCancel(View view, PointF focus) {
		}
	}

	private float lastSpan = 0f;
	private boolean scaling = false;

	@Override
	protected void onReset(View view, boolean restart) {
		if (restart) {
			scaling = false;
			lastSpan = 0f;
		}
	}

	/**
	 * Straight-line distance between pointers 0 and 1; the event must hold at least two pointers.
	 */
	static float spanOf(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof ScaleListener)) {
			setDetecting(false);
			return;
		}
		ScaleListener scaleListener = (ScaleListener) listener;
		PointF focus = AngleTracker.focusOf(event);
		int action = event.getActionMasked();
		if (consumed || action == MotionEvent.ACTION_CANCEL) {
			if (scaling) {
				scaleListener.onScaleCancel(view, focus);
			}
			scaling = false;
			setDetecting(false);
			return;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// The down is passed on even though no pinch can have started yet.
			scaleListener.onTouchDown(view, focus);
		} else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
			lastSpan = spanOf(event);
			// Fingers at the same spot give a span of 0, so no pinch starts and the later division
			// by lastSpan is never by zero.
			scaling = lastSpan > 0;
			if (scaling) {
				scaleListener.onScaleStart(view, focus);
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Every move reaches onTouchMove, whether or not a pinch is running.
			scaleListener.onTouchMove(view, focus);
			if (scaling && event.getPointerCount() >= 2) {
				float span = spanOf(event);
				// For example, with lastSpan 100 and a new span of 150 the factor is 1.5. lastSpan
				// then becomes 150, so a later span of 120 gives 0.8. A span that has not changed
				// is not reported.
				if (span > 0 && span != lastSpan) {
					scaleListener.onScale(this, view, focus, span / lastSpan);
					lastSpan = span;
				}
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
			if (scaling) {
				scaling = false;
				scaleListener.onScaleEnd(view, focus);
			}
			// Only the last finger lifting ends detection and reports onTouchUp.
			if (action == MotionEvent.ACTION_UP) {
				scaleListener.onTouchUp(view, focus);
				setDetecting(false);
			}
		}
	}
}
