package com.syteria.reader.domain.book;

/**
 * A link of a page: type 17 points into the book, 18 at a chapter file and an id in it; others
 * carry an address.
 */
public abstract class ParagraphModel {
	public int type;

	public abstract String getTargetUri();

	public abstract TilePage getTargetAnchor();
}
