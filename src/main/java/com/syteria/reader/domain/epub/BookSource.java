/*
 * Abstract base for book-opening inputs; EpubUtils.openBook picks its constructor by subclass.
 */
package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.Cursor2;

public abstract class BookSource extends Cursor2 {
	

}
