/*
 * Predicate used by CollectionUtils to pick a collection element.
 */
package com.syteria.core.collection;

public interface ItemFilter<TItem> {

	boolean accept(TItem item);

}
