package com.syteria.reader.domain.book;

/**
 * The hits of a search; items is filled when the search has run.
 */
public class SearchResult {
	public String query = "";
	public SearchItem[] items = new SearchItem[0];
	protected volatile boolean stopped;

	/** Stops a search that is still running; its items stay as they are. */
	public void cancel() {
		stopped = true;
	}
}
