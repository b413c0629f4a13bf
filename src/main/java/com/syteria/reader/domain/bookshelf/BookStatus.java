/*
 * Possible states of a bookshelf entry: normal, cloud-only, pulling or upgrading.
 */
package com.syteria.reader.domain.bookshelf;

public enum BookStatus {
	NORMAL,
	CLOUDONLY,
	PULLING,
	UPGRADING,
}
