package com.syteria.reader.domain.book;

/**
 * A region of a page with text of its own, such as a footnote.
 */
public abstract class RegionModel {
	public abstract String getText();
}
