/*
 * Tracks timing for an animation from a start AnimationValue to an end one, with subclasses
 * turning progress into a value in computeValue. The caller drives it by passing frame times to
 * advance: the first call records the start time, and a later one marks it finished once the
 * duration has passed. getProgress reports 0 before the first advance and 1 once finished.
 * Listener callbacks are posted to the main looper, so they run later on the main thread, not
 * inside advance.
 */
package com.syteria.reader.ui.general;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class Transition {
	
	private final TransitionListener listener;
	private long duration;
	private Interpolator interpolator = new AccelerateInterpolator(1.0f);
	
	private AnimationValue start;
	private final AnimationValue end;
	
	private boolean started = false;
	private boolean finished = false;
	
	private long startTime = 0;
	private long currentTime = 0;
	
	public Transition(AnimationValue start, AnimationValue end, long duration, TransitionListener listener) {
		assert end != null;
		assert listener != null;
		
		this.start = start;
		this.end = end;
		this.duration = duration;
		this.listener = listener;
	}

	public abstract AnimationValue computeValue();

	public AnimationValue getStart() {
		return start;
	}

	protected void setStart(AnimationValue start) {
		this.start = start;
	}

	public AnimationValue getEnd() {
		return end;
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Finishes only when elapsed time is strictly greater than the duration. For example, with
	 * duration 100 and start 1000, frame 1100 is not finished but 1101 is.
	 */
	protected void advance(long frameTime) {
		if ( !started ) {
			started = true;
			startTime = frameTime;
			dispatchStart();
		}
		currentTime = frameTime;
		if ( currentTime - startTime > duration ) {
			finished = true;
			dispatchEnd();
		}
	}
	
	protected void cancel() {
		if (finished) {
			return;
		}
		dispatchCancel();
	}
	
	protected float getProgress() {
		if (!started) {
			return 0f;
		}
		if (finished) {
			return 1.0f;
		}
		return computeFraction(startTime, currentTime);
	}
	
	protected float applyInterpolator(float fraction, Interpolator interpolator) {
		return interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
	}
	
	/**
	 * Raw elapsed over duration, not clamped. For example, 50 ms of 200 gives 0.25, and a duration
	 * of zero gives 1.0.
	 */
	protected float computeFraction(long startTime, long currentTime) {
		return duration == 0 ? 1.0f : (float) (currentTime - startTime) / (float) duration;
	}
	
	protected void dispatchStart() {
		if (listener != null) {
			// Posting means the listener runs on the main thread after the current message
			// finishes, even when advance is called on the main thread.
			new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					listener.onStart(Transition.this);
					return true;
				}
			}).sendEmptyMessage(0);
		}
	}

	protected void dispatchEnd() {
		if (listener != null) {
			new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					listener.onEnd(Transition.this);
					return true;
				}
			}).sendEmptyMessage(0);
		}
	}

	protected void dispatchCancel() {
		if (listener != null) {
			new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					listener.onCancel(Transition.this);
					return true;
				}
			}).sendEmptyMessage(0);
		}
	}

}
