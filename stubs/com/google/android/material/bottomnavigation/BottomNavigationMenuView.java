// Stand-in for material's BottomNavigationMenuView: the row of item views, equal widths.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.widget.LinearLayout;

public class BottomNavigationMenuView extends LinearLayout {
    public BottomNavigationMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    void addItem(BottomNavigationItemView itemView) {
        addView(itemView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
