package com.syteria.core.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public final class ThreadUtils {

	private static Handler mainHandler;

	private ThreadUtils() {
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Runs the task at once when called on the main thread, else posts it there. */
	public static void runOnMainThread(Runnable task) {
		if (isMainThread())
			task.run();
		else
			getMainHandler().post(task);
	}

	/** Posts the task to the main thread's queue, even when called there. */
	public static void runLater(Runnable task) {
		getMainHandler().post(task);
	}
}
