package com.syteria.reader.domain.epub;

/**
 * Two strings handed to the engine together: a chapter's path in the book and the file it is
 * redirected to.
 */
public class EntryPair {
	public String first;
	public String second;

	public EntryPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
