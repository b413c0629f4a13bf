/*
 * Kinds of book content: normal, comics, PDF or audiobook.
 */
package com.syteria.reader.domain.bookshelf;

public enum BookType {
	NORMAL,
	COMICS,
	PDF,
	AUDIOBOOK,
}
