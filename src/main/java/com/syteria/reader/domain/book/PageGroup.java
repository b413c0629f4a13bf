/*
 * Abstract indexed group of page items, with a size and an emptiness check.
 */
package com.syteria.reader.domain.book;

public abstract class PageGroup {

	public abstract boolean isEmpty();

	public abstract int getSize();

	public abstract PageItem getItem(int i);

}
