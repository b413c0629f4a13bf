package com.syteria.reader.domain.epub;

/**
 * A pending load the requester can give up; recycling gives it up too.
 */
public abstract class Picture {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void recycle() {
		cancel();
	}
}
