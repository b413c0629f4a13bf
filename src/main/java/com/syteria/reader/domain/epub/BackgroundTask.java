/*
 * Runnable base for search results; started begins false for subclasses to set.
 */
package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.SearchResult;

public abstract class BackgroundTask extends SearchResult implements Runnable {
	
	protected boolean started = false;

}
