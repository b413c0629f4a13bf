package com.syteria.core.ui;

/**
 * A view whose content scrolls inside a viewport, driven by a {@link ScrollController}.
 */
public interface LinearScrollView2 {
	/** IDLE at rest, DRAG under the finger, SEEK on the thumb, SMOOTH animated, FLING after release. */
	public static enum ScrollState {
		IDLE,
		DRAG,
		SEEK,
		SMOOTH,
		FLING
	}

	/** When the content may be pulled past its edges. */
	public static enum ScrollbarMode {
		ALWAYS,
		AUTO,
		NEVER
	}

	public static interface OnScrollListener {
		void onScrollStateChanged(LinearScrollView2 view, ScrollState oldState, ScrollState newState);

		/** The viewport moved; moved tells whether it landed on other pixels. */
		default void onScroll(LinearScrollView2 view, boolean moved) {
		}
	}

	void setOnScrollListener(OnScrollListener listener);

	void scrollBy(int x, int y);

	void scrollTo(int x, int y);
}
