/*
 * Counts quick taps at about the same spot for a MultiTapListener, from down to up in each touch
 * sequence. The count is kept across sequences, so a tap in a new sequence can continue it. A move
 * past the touch slop, a second pointer, a cancel or a consumed event ends the current tap and
 * resets the count.
 */
package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counts taps that follow each other within the double-tap time at about the same place, up to a
 * maximum count; the listener hears each tap with the count reached so far.
 */
public class MultiTapDetector extends ReadingItem {
	public interface MultiTapListener extends PointerListener {
		default void onTap(ReadingItem source, View view, PointF point, int tapCount) {
			onMultiTap(source, view, point, tapCount);
		}

		default void onMultiTap(ReadingItem source, View view, PointF point, int tapCount) {
		}
	}

	private final int maxTaps;
	private final PointF start = new PointF();
	private boolean down = false;
	private long downTime = 0;
	private long lastTapTime = 0;
	private final PointF lastTap = new PointF();
	private int tapCount = 0;

	public MultiTapDetector() {
		this(1);
	}

	public MultiTapDetector(int maxTaps) {
		// Counts below 1 become 1; with the default of 1, every tap reports 1.
		this.maxTaps = Math.max(1, maxTaps);
	}

	@Override
	protected void onReset(View view, boolean restart) {
		// Only the press is dropped; tapCount and the last tap stay for the next sequence.
		if (restart) {
			down = false;
		}
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof MultiTapListener)) {
			setDetecting(false);
			return;
		}
		MultiTapListener tapListener = (MultiTapListener) listener;
		PointF point = new PointF(event.getX(), event.getY());
		int action = event.getActionMasked();
		boolean moved = action == MotionEvent.ACTION_MOVE && down
				&& Math.hypot(point.x - start.x, point.y - start.y) > getTouchSlop(view);
		if (consumed || moved || event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
			if (down) {
				tapListener.onCancel(view, point);
			}
			down = false;
			tapCount = 0;
			setDetecting(false);
			return;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				start.set(point);
				down = true;
				downTime = event.getEventTime();
				tapListener.onStart(view, point);
				break;
			case MotionEvent.ACTION_MOVE:
				if (down) {
					tapListener.onTouchMove(view, point);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!down) {
					return;
				}
				down = false;
				tapListener.onEnd(view, point);
				// A press held for at least the long-press timeout reports no tap and restarts the
				// count.
				if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
					tapCount = 0;
				} else {
					// The gap is timed from the previous tap's up to this down, and the distance
					// is measured from that tap's down point, within four slops. With maxTaps 2,
					// three quick taps report 1, 2, 1.
					boolean follows = tapCount > 0 && tapCount < maxTaps
							&& downTime - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
							&& Math.hypot(start.x - lastTap.x, start.y - lastTap.y) <= getTouchSlop(view) * 4;
					tapCount = follows ? tapCount + 1 : 1;
					lastTapTime = event.getEventTime();
					lastTap.set(start);
					tapListener.onTap(this, view, new PointF(start.x, start.y), tapCount);
				}
				setDetecting(false);
				break;
			default:
				break;
		}
	}
}
