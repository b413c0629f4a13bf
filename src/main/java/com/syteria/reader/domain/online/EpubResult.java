package com.syteria.reader.domain.online;

import com.syteria.reader.common.webservice.book.BookDetail;
import com.syteria.reader.common.webservice.book.BookSummary;

/**
 * The store's answer about one book's EPUB.
 */
public class EpubResult {

	/** The book's own data in the answer. */
	public static class BookItem {
		private final BookSummary summary;

		BookItem(BookSummary summary) {
			this.summary = summary;
		}

		public String getBookUuid() {
			return summary.mBookUuid;
		}

		public String getTitle() {
			return summary.mTitle;
		}

		/** The title as the book's file name. */
		public String getNameLine() {
			return summary.mTitle;
		}

		public float getPrice() {
			return summary.mPrice;
		}

		public String getCoverUri() {
			return summary.mCoverUri;
		}
	}

	private final BookDetail detail;
	private final String webUrl;

	public EpubResult(BookDetail detail, String webUrl) {
		this.detail = detail;
		this.webUrl = webUrl;
	}

	public BookItem getBook() {
		return new BookItem(detail.mBookInfo);
	}

	/** The store's buy tag; BookFetcher keeps it in the summary's description. */
	public String getBookBuyTag() {
		return detail.mBookInfo.mDescription;
	}

	public long getEpubSize() {
		return detail.mEpubSize;
	}

	public String getEpubUri() {
		return detail.mEpubUri;
	}

	public String getSummary() {
		return detail.mSummary;
	}

	public boolean getHasAds() {
		return detail.mHasAds;
	}

	public int getAdDuration() {
		return detail.mAdDuration;
	}

	/** The store address the book's data was read from. */
	public String getWebUrl() {
		return webUrl;
	}
}
