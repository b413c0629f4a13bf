package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.PageDrawable;

/**
 * The base of an EPUB page drawable. It remembers the thread that built it: the page is used from
 * that thread and the threads it starts afterwards (isAttached).
 */
public abstract class AbstractTocSource extends PageDrawable {

	private final InheritableThreadLocal<Boolean> owner = new InheritableThreadLocal<Boolean>();

	protected AbstractTocSource() {
		owner.set(Boolean.TRUE);
	}

	protected final boolean isAttached() {
		return Boolean.TRUE.equals(owner.get());
	}
}
