package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pan detector: once the fingers' focus has moved the minimum distance along a line whose angle
 * (degrees, y pointing down, either direction of the line) lies in [min, max], every move is
 * reported with its delta from the previous one; otherwise the tracker stops detecting.
 */
public class AngleTracker extends ReadingItem {
	public interface AngleListener extends PointerListener {
		default void onDrag(ReadingItem source, View view, PointF start, PointF delta) {
			onMove(source, view, start, delta);
		}

		default void onMove(ReadingItem source, View view, PointF start, PointF delta) {
			onScroll(source, view, start, delta);
		}

		default void onScroll(ReadingItem source, View view, PointF start, PointF delta) {
		}
	}

	private float minAngle = 0f;
	private float maxAngle = 360f;
	private float minDistance = -1f;
	private final PointF start = new PointF();
	private final PointF last = new PointF();
	private int lastPointers = 0;
	private boolean down = false;
	private boolean moving = false;

	public void setStartAngle(float angle) {
		setMinAngle(angle);
	}

	public void setEndAngle(float angle) {
		setMaxAngle(angle);
	}

	public float getMinAngle() {
		return minAngle;
	}

	public float getMaxAngle() {
		return maxAngle;
	}

	/** Whether the fingers have moved far enough in the angle window to report moves. */
	public boolean isTriggered() {
		return moving;
	}

	public void setMinAngle(float angle) {
		minAngle = angle;
	}

	public void setMaxAngle(float angle) {
		maxAngle = angle;
	}

	public void setMinDistance(float distance) {
		minDistance = distance;
	}

	public void setTouchSlop(float slop) {
		setMinDistance(slop);
	}

	@Override
	protected void onReset(View view, boolean restart) {
		if (restart) {
			down = false;
			moving = false;
			lastPointers = 0;
		}
	}

	static PointF focusOf(MotionEvent event) {
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip) {
				continue;
			}
			x += event.getX(i);
			y += event.getY(i);
			n++;
		}
		return n == 0 ? new PointF(event.getX(), event.getY()) : new PointF(x / n, y / n);
	}

	private boolean inWindow(double angle) {
		if (maxAngle - minAngle >= 180) {
			return true;
		}
		for (int k = -360; k <= 360; k += 180) {
			if (angle + k >= minAngle && angle + k <= maxAngle) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof AngleListener)) {
			setDetecting(false);
			return;
		}
		AngleListener angleListener = (AngleListener) listener;
		PointF focus = focusOf(event);
		int action = event.getActionMasked();
		if (consumed || action == MotionEvent.ACTION_CANCEL) {
			if (down) {
				angleListener.onCancel(view, focus);
			}
			down = false;
			setDetecting(false);
			return;
		}
		int pointers = action == MotionEvent.ACTION_POINTER_UP ? event.getPointerCount() - 1 : event.getPointerCount();
		// A tracker handed a gesture already under way starts from the first move it sees.
		if (action == MotionEvent.ACTION_DOWN || (!down && action == MotionEvent.ACTION_MOVE)) {
			start.set(focus);
			last.set(focus);
			lastPointers = pointers;
			down = true;
			moving = false;
			angleListener.onStart(view, focus);
			return;
		}
		if (!down) {
			return;
		}
		if (pointers != lastPointers) {
			// The focus jumps when a finger lands or lifts; restart the deltas from the new focus.
			lastPointers = pointers;
			if (!moving) {
				start.offset(focus.x - last.x, focus.y - last.y);
			}
			last.set(focus);
			return;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			angleListener.onTouchMove(view, focus);
			if (!moving) {
				float dx = focus.x - start.x;
				float dy = focus.y - start.y;
				float threshold = minDistance >= 0 ? minDistance : getTouchSlop(view);
				if (Math.hypot(dx, dy) < Math.max(threshold, 1f)) {
					return;
				}
				if (!inWindow(Math.toDegrees(Math.atan2(dy, dx)))) {
					down = false;
					setDetecting(false);
					angleListener.onCancel(view, focus);
					return;
				}
				moving = true;
				last.set(start);
			}
			PointF delta = new PointF(focus.x - last.x, focus.y - last.y);
			last.set(focus);
			angleListener.onDrag(this, view, new PointF(start.x, start.y), delta);
		} else if (action == MotionEvent.ACTION_UP) {
			down = false;
			angleListener.onEnd(view, focus);
			setDetecting(false);
		}
	}
}
