package com.syteria.core.ui;

/**
 * Work run when the main thread is idle.
 */
public interface IdleCallback {
	/** Returns true to run again at the next idle time. */
	boolean onIdle();
}
