/*
 * Callback for a general change and for a state change carrying a favorite flag.
 */
package com.syteria.reader.domain.bookshelf;

public interface ProgressListener {
	void onChanged();
	void onStateChanged(boolean isFavorite);
}
