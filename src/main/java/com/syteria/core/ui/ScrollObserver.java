package com.syteria.core.ui;

/**
 * An ancestor view that hears about the scrolling of the scroll controllers below it.
 */
public interface ScrollObserver extends LinearScrollView2.OnScrollListener {
}
