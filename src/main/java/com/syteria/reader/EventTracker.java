/*
 * Keeps one process-wide tracker, which init creates on the main thread and getInstance returns;
 * callers report an event by name alone, with one value, or with a map of parameters.
 */
package com.syteria.reader;

import android.os.Looper;

import java.util.HashMap;

/**
 * 事件通告
 */

public class EventTracker {

	private static EventTracker instance = null;

	private ReaderAppBase delegate;

	private EventTracker(ReaderAppBase delegate) {
		this.delegate = delegate;
	}

	public static EventTracker getInstance() {
		assert instance != null;
		return instance;
	}

	/**
	 * Call this once, on the main thread, before any getInstance call; when assertions are
	 * enabled, they check both conditions.
	 */
	public static void init(ReaderAppBase delegate) {
		assert Thread.currentThread() == Looper.getMainLooper().getThread();
		assert instance == null;
		instance = new EventTracker(delegate);
	}

	public void logEvent(String event) {
	}

	public void logEventWithValue(String event, String value) {
	}

	public void logEventWithParams(String event, HashMap<String, String> paramsMap) {
	}
}
