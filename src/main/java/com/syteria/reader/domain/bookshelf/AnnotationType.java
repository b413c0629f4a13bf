/*
 * The two annotation kinds that Annotation.create can build.
 */
package com.syteria.reader.domain.bookshelf;

public enum AnnotationType {
	BOOKMARK,
	COMMENT
}
