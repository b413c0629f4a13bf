package com.syteria.core.sys;

public final class RunnableUtils {

	private RunnableUtils() {
	}

	/** Runs the task when there is one. */
	public static void runSafely(Runnable task) {
		if (task != null)
			task.run();
	}
}
