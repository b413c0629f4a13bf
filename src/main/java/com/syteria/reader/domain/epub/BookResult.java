/*
 * Outcome of openBook: the opened book, or null, plus source paths.
 */
package com.syteria.reader.domain.epub;

import com.syteria.kernel.epublib.QzeBook;

public class BookResult {
	
	public BookResult() {
		paths = new String[0];
		book = null;
	}
	
	public String[] paths;
	public QzeBook book;
}
