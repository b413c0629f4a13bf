/*
 * Marks whether an item is predefined or custom.
 */
package com.syteria.reader.domain.bookshelf;

public enum OriginType {
	PREDEFINED,
	CUSTOM
}
