/*
 * File formats that Annotation.loadLocations switches on; only EPUB gets positions there.
 */
package com.syteria.reader.domain.bookshelf;

public enum FileFormat {
	UNKOWN,
	EPUB,
	TXT,
	PDF
}
