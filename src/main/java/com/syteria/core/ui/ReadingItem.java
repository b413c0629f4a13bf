package com.syteria.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One touch gesture (or a detector used inside one). A MediaController resets every item at the
 * start of a touch sequence and feeds it the events while it keeps detecting; an item that captures
 * the sequence makes the later items see it as consumed.
 */
public abstract class ReadingItem {
	/** The callback handed to every item; each gesture casts it to its own listener type. */
	public interface TouchListener {
	}

	/** The start, end and cancel calls every detector's listener shares, under both their names. */
	public interface PointerListener extends TouchListener {
		default void onTouchDown(View view, PointF point) {
		}

		default void onTouchMove(View view, PointF point) {
		}

		default void onTouchUp(View view, PointF point) {
		}

		default void onTouchCancel(View view, PointF point) {
		}

		default void onStart(View view, PointF point) {
			onTouchDown(view, point);
		}

		default void onEnd(View view, PointF point) {
			onTouchUp(view, point);
		}

		default void onCancel(View view, PointF point) {
			onTouchCancel(view, point);
		}
	}

	private boolean enabled = true;
	private boolean detecting = true;
	private boolean capturing = false;
	private boolean busy = false;

	protected abstract void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener);

	/** Called when the item is reset for a new touch sequence; restart tells whether it takes part. */
	protected void onVisibilityChanged(View view, boolean restart) {
		onReset(view, restart);
	}

	protected void onReset(View view, boolean restart) {
	}

	public final void reset(View view, boolean restart) {
		if (restart) {
			detecting = true;
			capturing = false;
			busy = false;
		}
		onVisibilityChanged(view, restart);
	}

	public final void attach(View view, boolean restart) {
		reset(view, restart);
	}

	public final void restart(View view, boolean restart) {
		reset(view, restart);
	}

	public final void touch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!enabled || !detecting) {
			return;
		}
		busy = consumed;
		onTouch(view, event, consumed, listener);
	}

	public final void track(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		touch(view, event, consumed, listener);
	}

	public final void detect(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		touch(view, event, consumed, listener);
	}

	public final void handleEvent(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		touch(view, event, consumed, listener);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isActive() {
		return enabled;
	}

	/** Still following the current touch sequence. */
	public boolean isDetecting() {
		return detecting;
	}

	public boolean isAttached() {
		return detecting;
	}

	public boolean isTracking() {
		return detecting;
	}

	public boolean canStart() {
		return detecting;
	}

	/** Another item has taken the current sequence. */
	public boolean isBusy() {
		return busy;
	}

	protected void setDetecting(boolean detecting) {
		this.detecting = detecting;
	}

	protected void setHandled(boolean handled) {
		setDetecting(handled);
	}

	protected void setTouchActive(boolean active) {
		setDetecting(active);
	}

	/** Ends this item's part in the current sequence. */
	protected void finish() {
		setDetecting(false);
	}

	public boolean isCapturing() {
		return capturing;
	}

	/** Takes the current sequence: items after this one see it as consumed. */
	protected void setCapturing(boolean capturing) {
		this.capturing = capturing;
	}

	protected void setCompleted(boolean completed) {
		setCapturing(completed);
	}

	protected void setScrolling(boolean scrolling) {
		setCapturing(scrolling);
	}

	protected void setHolding(boolean holding) {
		setCapturing(holding);
	}

	protected void setTouchEnabled(boolean taken) {
		setCapturing(taken);
	}

	protected void setConsumed(boolean consumed) {
		setCapturing(consumed);
	}

	protected static int getTouchSlop(View view) {
		return ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	protected static int getTimeout() {
		return ViewConfiguration.getLongPressTimeout();
	}

	protected static int getLongPressTimeout() {
		return ViewConfiguration.getLongPressTimeout();
	}

	/** The length that maps a move to one unit: the view's height, at least minDp. */
	protected static float getScale(View view, int minDp) {
		return Math.max(view.getHeight(), dpToPx(view, minDp));
	}

	/** Whether the line from origin to point lies within [min, max] degrees, in either direction. */
	protected static boolean isWithinAngle(PointF origin, PointF point, double min, double max) {
		double angle = Math.toDegrees(Math.atan2(point.y - origin.y, point.x - origin.x));
		for (int k = -360; k <= 360; k += 180) {
			if (angle + k >= min && angle + k <= max) {
				return true;
			}
		}
		return false;
	}

	/** The angle brought into [min, max) by whole turns of max - min. */
	protected static float normalizeAngle(float angle, float min, float max) {
		float range = max - min;
		float result = (angle - min) % range;
		return (result < 0 ? result + range : result) + min;
	}

	protected static int dpToPx(View view, int dp) {
		return Math.round(dp * view.getResources().getDisplayMetrics().density);
	}
}
