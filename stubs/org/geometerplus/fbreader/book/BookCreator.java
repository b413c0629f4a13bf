// Stand-in for the org.geometerplus reader engine (not available): makes a book object of the
// caller's class from serialized fields.
package org.geometerplus.fbreader.book;

public interface BookCreator<B extends Book> {
	B createBook(long id, String path, String title, String encoding, String language);
}
