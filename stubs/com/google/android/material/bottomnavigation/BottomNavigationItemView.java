// Stand-in for material's BottomNavigationItemView: one menu item (its icon and title), its view id the item's id.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BottomNavigationItemView extends FrameLayout {
    private final TextView title;

    public BottomNavigationItemView(Context context, MenuItem item) {
        super(context);
        setId(item.getItemId());
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        title = new TextView(context);
        title.setText(item.getTitle());
        title.setGravity(Gravity.CENTER);
        title.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        title.setPadding(0, pad, 0, pad);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setChecked(boolean checked) {
        // Fixed colours here, unlike material, which takes them from the itemTextColor and
        // itemIconTint colour lists.
        title.setTextColor(checked ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
    }
}
