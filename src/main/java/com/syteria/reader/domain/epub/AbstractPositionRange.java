/*
 * Common base type for the single and paired position ranges here.
 */
package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.BookRange;

public abstract class AbstractPositionRange extends BookRange {

}
