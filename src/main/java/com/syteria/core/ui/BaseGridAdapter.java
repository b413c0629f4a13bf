package com.syteria.core.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Items of an {@link ItemsView}: how many, which object and which view each has; the views that
 * show them register as observers and rebuild on a change.
 */
public abstract class BaseGridAdapter {
	private final ArrayList<AdapterObserver> observers = new ArrayList<AdapterObserver>();

	public abstract int getItemCount();

	public abstract Object getItem(int position);

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	public void registerObserver(AdapterObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregisterObserver(AdapterObserver observer) {
		observers.remove(observer);
	}

	/** The items changed: every view showing them is rebuilt. */
	public void notifyItemsChanged() {
		final int size = getItemCount();
		for (AdapterObserver observer : new ArrayList<AdapterObserver>(observers)) {
			observer.onItemsChanged(size);
		}
	}

	public void notifyDataChanged() {
		notifyItemsChanged();
	}

	public void invalidateItems() {
		notifyItemsChanged();
	}

	/** The items from first to last are now shown. */
	public void onRangeChanged(int first, int last) {
	}
}
