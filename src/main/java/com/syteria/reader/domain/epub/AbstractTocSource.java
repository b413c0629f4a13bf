package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.PageDrawable;

/**
 * Adds no members to PageDrawable.
 */
public abstract class AbstractTocSource extends PageDrawable {


}
