package com.syteria.reader.ui.general;

/**
 * Hears what the store page in a {@link CustomWebView} asks of the reader.
 */
public interface ReaderWebListener {
	void onWebEvent(CustomWebView view, int code, Object arg);
}
