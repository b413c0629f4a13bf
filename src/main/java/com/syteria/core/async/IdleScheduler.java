package com.syteria.core.async;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.syteria.core.ui.IdleCallback;
import com.syteria.core.ui.IdleCondition;

/**
 * Runs work on the main thread when its queue is idle.
 */
public final class IdleScheduler {

	/** How long a condition that answered "not yet" waits before it is asked again. */
	private static final int RECHECK_DELAY = 50;

	private IdleScheduler() {
	}

	/** The callback runs at each idle moment for as long as it returns true. */
	public static void runWhenIdle(final IdleCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						return callback.onIdle();
					}
				});
			}
		});
	}

	public static void schedule(IdleCondition condition) {
		schedule(condition, 0);
	}

	/**
	 * After the delay, asks the condition at the next idle moment; while isReady() returns true
	 * it is asked again a little later, and it is done once it returns false.
	 */
	public static void schedule(final IdleCondition condition, int delayMillis) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Runnable again = this;
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						if (condition.isReady())
							handler.postDelayed(again, RECHECK_DELAY);
						return false;
					}
				});
			}
		}, delayMillis);
	}
}
