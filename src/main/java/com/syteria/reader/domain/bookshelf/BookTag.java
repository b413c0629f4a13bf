package com.syteria.reader.domain.bookshelf;

/**
 * A tag of the shelf; books are tagged through the "book_tag_map" table.
 */
public class BookTag {

	private final long id;

	public BookTag(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
