package com.syteria.reader.domain.online;

import com.syteria.reader.common.webservice.Result;
import com.syteria.reader.common.webservice.book.BaseBookLoader;
import com.syteria.reader.common.webservice.book.BookDetail;
import com.syteria.reader.common.webservice.book.BookFetcher;

/**
 * Asks the reader's store about books.
 */
public class BookDownloader {

	/** Hears the store's answer; both calls come on the main thread. */
	public interface DownloadListener {
		void onSuccess(EpubResult result);

		void onError(String message);
	}

	/** The store's book service. */
	public class StoreService {
		/** Reads a book's detail, with its EPUB's address, from the store. */
		public void fetchEpub(final String bookId, final DownloadListener listener) {
			new BaseBookLoader() {
				private Result<BookDetail> result;
				private String url;

				@Override
				protected void fetch() throws Exception {
					BookFetcher fetcher = new BookFetcher(this, bookId, "store");
					url = fetcher.getDetailUrl(bookId);
					result = fetcher.fetchBookDetail(bookId);
				}

				@Override
				protected void onSuccess() {
					if (result.code == 0 && result.value != null)
						listener.onSuccess(new EpubResult(result.value, url));
					else
						listener.onError("");
				}

				@Override
				protected void onError() {
					listener.onError("");
				}
			}.load();
		}
	}

	private static final BookDownloader instance = new BookDownloader();

	private final StoreService service = new StoreService();

	public static BookDownloader getInstance() {
		return instance;
	}

	public StoreService getService() {
		return service;
	}
}
