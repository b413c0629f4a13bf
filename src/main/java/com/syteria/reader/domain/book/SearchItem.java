package com.syteria.reader.domain.book;

/**
 * One hit of a search in a book: its range, the text around it and where the match lies in it.
 */
public class SearchItem {
	public Segment range;
	public String text;
	public int startOffset;
	public int endOffset;
}
