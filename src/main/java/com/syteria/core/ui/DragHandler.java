/*
 * Detects a one-finger tap or drag in a stream of touch events and reports it to a DragListener.
 * The fields keep the gesture between calls: where the finger went down, whether it is still down,
 * whether a drag has begun, and when it went down. A down event starts a gesture. The first move
 * past the touch slop starts the drag, and that move and every later one report onDragMove. A
 * release either ends the drag or, if it comes before the long-press time, reports a tap. A
 * consumed event, a second pointer or a cancel ends the gesture with onCancel.
 */
package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One-finger tap and drag detector: a release within the touch slop and before the long-press time
 * is a tap; a move past the slop starts a drag.
 */
public class DragHandler extends ReadingItem {
	/**
	 * onTap forwards to onSingleTap, so a listener may override either one; every other callback
	 * is a no-op by default.
	 */
	public interface DragListener extends PointerListener {
		default void onTap(ReadingItem source, View view, PointF point) {
			onSingleTap(source, view, point);
		}

		default void onSingleTap(ReadingItem source, View view, PointF point) {
		}

		default void onDragStart(ReadingItem source, View view, PointF start) {
		}

		default void onDragMove(View view, PointF point) {
		}

		default void onDragEnd(View view, PointF point) {
		}

		default void onDragCancel(View view, PointF point) {
		}
	}

	/**
	 * The start point is reported as both the drag start and the tap point, rather than the point
	 * where the finger lifted.
	 */
	private final PointF start = new PointF();
	private boolean down = false;
	private boolean dragging = false;
	private long downTime = 0;

	@Override
	protected void onReset(View view, boolean restart) {
		// Only a restart clears the flags; a reset without a restart leaves a gesture that is
		// under way untouched.
		if (restart) {
			down = false;
			dragging = false;
		}
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof DragListener)) {
			setDetecting(false);
			return;
		}
		DragListener dragListener = (DragListener) listener;
		PointF point = new PointF(event.getX(), event.getY());
		int action = event.getActionMasked();
		// If a press was under way, a drag that had started gets onDragCancel before onCancel;
		// either way detection stops. dragging is cleared at the next down event.
		if (consumed || event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
			if (down) {
				if (dragging) {
					dragListener.onDragCancel(view, point);
				}
				dragListener.onCancel(view, point);
			}
			down = false;
			setDetecting(false);
			return;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				start.set(point);
				down = true;
				dragging = false;
				downTime = event.getEventTime();
				dragListener.onStart(view, point);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves with no down event before them are ignored.
				if (!down) {
					return;
				}
				dragListener.onTouchMove(view, point);
				// With a slop of 16, a start of (0,0) and a move to (10,13), hypot is about 16.4,
				// so the drag starts, and onDragMove follows in the same event.
				if (!dragging && Math.hypot(point.x - start.x, point.y - start.y) > getTouchSlop(view)) {
					dragging = true;
					dragListener.onDragStart(this, view, new PointF(start.x, start.y));
				}
				if (dragging) {
					dragListener.onDragMove(view, point);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!down) {
					return;
				}
				down = false;
				if (dragging) {
					dragListener.onDragEnd(view, point);
				} else if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
					dragListener.onTap(this, view, new PointF(start.x, start.y));
				}
				dragListener.onEnd(view, point);
				setDetecting(false);
				break;
			default:
				break;
		}
	}
}
