package com.syteria.reader.domain.book;

/**
 * Hears a document's life: loaded (or failed), pages counted, layout progress in percent, search
 * results, closed. Calls come on the main thread.
 */
public interface BookListener {
	void onLoaded(Document document);

	void onLoadFailed(Document document);

	void onProgress(Document document, float progress);

	void onPagesChanged(Document document, long pages);

	void onSearchResult(Document document, SearchResult result);

	void onClosed(Document document);
}
