/*
 * License kinds a book can carry: normal, trial, serial or timed.
 */
package com.syteria.reader.domain.bookshelf;

public enum LicenseType {
	NORMAL,
	TRIAL,
	SERIAL,
	TIMED,
}
