package com.syteria.core.ui;

/**
 * The part of a scrolling view that turns touches into scrolling; it can be switched off.
 */
public interface ScrollDetector {
	void setScrollEnabled(boolean enabled);

	boolean isScrollEnabled();
}
