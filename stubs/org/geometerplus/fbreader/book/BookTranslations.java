// Stand-in for the org.geometerplus reader engine (not available): the translations a book can be
// read in. The source language is the book's own language, when it has one.
package org.geometerplus.fbreader.book;

public class BookTranslations {
	private final Book book;

	private BookTranslations(Book book) {
		this.book = book;
	}

	public static BookTranslations of(Book book) {
		return new BookTranslations(book);
	}

	public String getSource() {
		final String language = book.getLanguage();
		return language != null && language.length() > 0 ? language : null;
	}
}
