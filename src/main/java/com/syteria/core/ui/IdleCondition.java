package com.syteria.core.ui;

/**
 * A condition that holds scheduled work back until it is met.
 */
public interface IdleCondition {
	/** Returns true while the work must still wait. */
	boolean isReady();
}
