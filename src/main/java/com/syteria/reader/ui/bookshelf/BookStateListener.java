/*
 * Callback that receives a book's uuid together with a BookStateView.
 */
package com.syteria.reader.ui.bookshelf;

public interface BookStateListener {
	public void onBookStateChanged(String uuid, BookStateView view);
}
