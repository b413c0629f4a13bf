/*
 * Concrete annotation of type BOOKMARK, built through Annotation.createBookmark or
 * Annotation.create.
 */
package com.syteria.reader.domain.bookshelf;

public class Bookmark extends Annotation {

	protected Bookmark() {
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.BOOKMARK;
	}

}
