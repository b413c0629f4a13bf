/*
 * Keeps one shared item list in a static field, which is null until setItems is called.
 */
package com.velrevio;

import java.util.List;

public class ItemStore {

	private static List<Item> items = null;

	public static void setItems(List<Item> items) {
		ItemStore.items = items;
	}

	public static List<Item> getItems() {
		return items;
	}

}
