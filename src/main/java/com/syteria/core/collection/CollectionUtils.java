/*
 * Linear searches over an Iterable with an ItemFilter; a null collection or filter yields null.
 */
package com.syteria.core.collection;

import java.util.Iterator;

public class CollectionUtils {

	public static <T> T find(Iterable<T> elements, ItemFilter<T> filter) {
		if (elements == null)
			return null;
		if (filter == null)
			return null;
		for (T e : elements) {
			if (filter.accept(e))
				return e;
		}
		return null;
	}

	public static <T> boolean contains(Iterable<T> elements, ItemFilter<T> filter) {
		// A matching element that is itself null also gives false, because find returns null for
		// it.
		return find(elements, filter) != null;
	}

	public static <T> T remove(Iterable<T> elements, ItemFilter<T> filter) {
		if (elements == null)
			return null;
		if (filter == null)
			return null;
		Iterator<T> iterator = elements.iterator();
		while (iterator.hasNext()) {
			T e = iterator.next();
			if (filter.accept(e)) {
				// Only the first match is removed, and the iterable's iterator must support
				// removal.
				iterator.remove();
				return e;
			}
		}
		return null;
	}

}
