/*
 * Contract for a shelf item source: item count, view creation with recycling, binding, keyword
 * filtering and per-position selectability.
 */
package com.syteria.reader.ui.bookshelf;

import android.view.View;
import android.view.ViewGroup;

public interface ShelfItemSource {
    public int getCount();

    public View getView(int position, View convertView, ViewGroup container);


    public void bindView(int position, View view);


    public void filter(String keyword);

    public boolean isSelectable(int position, View view);
}
