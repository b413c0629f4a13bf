package com.syteria.reader.domain.epub;

/**
 * A chapter of a book made of separate chapter files: its path in the book (first), its title and
 * the name of the file that holds it (second; "blank" when the file is missing, "empty" when it
 * was removed).
 */
public class ChapterInfo extends EntryPair {
	private final String title;

	public ChapterInfo(String mark, String title, String label) {
		super(mark, label);
		this.title = title;
	}

	public String getName() {
		return second;
	}

	public void setName(String name) {
		second = name;
	}

	public String getTitle() {
		return title;
	}
}
