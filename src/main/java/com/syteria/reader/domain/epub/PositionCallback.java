/*
 * Listener asked to move a paged book to a chapter, or to a chapter and page count.
 */
package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.BookListener;

public interface PositionCallback extends BookListener {
	
	public void seekToPosition(PagedBook book, long chapterIndex, long pageCount);
	
	public void seekToChapter(PagedBook book, long chapterIndex);

}
