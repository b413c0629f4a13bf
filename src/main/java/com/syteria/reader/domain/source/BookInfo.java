package com.syteria.reader.domain.source;

import com.syteria.reader.common.webservice.book.Payload;

/**
 * Where a store book comes from: its id, the uri of its EPUB, the revision and MD5 of that file,
 * and the certificate that came with it.
 */
public class BookInfo {

	private final String name;
	private final String bookId;
	private final String bookUri;
	private final String bookRevision;
	private final String bookMd5;
	private final Payload certification;

	public BookInfo(String name, String bookId, String bookUri, String bookRevision, String bookMd5,
			Payload certification) {
		this.name = name;
		this.bookId = bookId;
		this.bookUri = bookUri;
		this.bookRevision = bookRevision;
		this.bookMd5 = bookMd5;
		this.certification = certification;
	}

	public String getBookUri() {
		return bookUri;
	}

	public String getBookRevision() {
		return bookRevision;
	}

	public String getBookMd5() {
		return bookMd5;
	}

	public Payload getBookCertification() {
		return certification;
	}
}
