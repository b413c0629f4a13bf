package com.syteria.core.ui;

/**
 * Hears about the data of an adapter changing.
 */
public interface AdapterObserver {
	void onItemsChanged(int size);

	void onItemsAppended(int totalSize, int appendedSize);
}
