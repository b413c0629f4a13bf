/*
 * Callback for a page drawable being opened or closed within a document.
 */
package com.syteria.reader.domain.book;

public interface PageDrawableListener {
	void onPageOpened(Document a_book, PageDrawable a_page);
	void onPageClosed(Document a_book, PageDrawable a_page);
}
