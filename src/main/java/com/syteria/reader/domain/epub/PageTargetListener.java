package com.syteria.reader.domain.epub;

/**
 * Hears that a requested page was located, or that the request was dropped.
 */
public interface PageTargetListener {
	void onLocated(PageTarget target);

	void onCancelled(PageTarget target);
}
