/*
 * Lays out a bookshelf screen as a ChannelTabPager that fills the view, with a 48dp header strip
 * over its top margin. The header holds a search entry taking the remaining width and a
 * BookSortView menu. Callers add pages through addTabPage, pick a tab by id, and wire up the
 * search click and tab change listeners. The menu is found again by its id, both for its screen
 * rect and for enabling.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.ui.general.ChannelTabPager;
import com.syteria.util.CommonUtils;

public class CustomShelfView extends FrameLayout {
    private ChannelTabPager tabs;
    private final LinearLayout header;
    private final TextView searchEntry;

    /**
     * A header (a search entry and the sort menu) above the tab pages.
     */
    public CustomShelfView(Context context) {
        super(context);

        final int headerHeight = CommonUtils.dp2px(context, 48);
        tabs = new ChannelTabPager(context);
        LayoutParams pagesParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Pages start 48dp down, the same height as the header, so the two do not overlap while
        // the header is shown.
        pagesParams.topMargin = headerHeight;
        addView(tabs.getView(), pagesParams);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(getResources().getColor(R.color.general__shared__eeeeee));
        searchEntry = new TextView(context);
        searchEntry.setText(R.string.bookshelf__customshelf_view__search);
        searchEntry.setTextColor(getResources().getColor(R.color.general__shared__999999));
        searchEntry.setCompoundDrawablesWithIntrinsicBounds(R.drawable.general__shared__search_icon, 0, 0, 0);
        searchEntry.setGravity(Gravity.CENTER_VERTICAL);
        int padding = CommonUtils.dp2px(context, 12);
        searchEntry.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 gives the search entry all the width left over after the menu's
        // wrap-content width.
        header.addView(searchEntry, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        View menu = new BookSortView(context);
        // The id lets getShelfMenuShowReferRects and setHeaderViewEnable find the menu later.
        menu.setId(R.id.bookshelf__customshelf_view__menu);
        header.addView(menu, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Added after the tab pages, so the header is drawn above them.
        addView(header, new LayoutParams(LayoutParams.FILL_PARENT, headerHeight, Gravity.TOP));
    }

    /** Adds a page to the tabs, in tab order. */
    public void addTabPage(View page) {
        ((ViewGroup) tabs.getView()).addView(page, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public void setOnSearchClickListener(OnClickListener listener) {
        searchEntry.setOnClickListener(listener);
    }

    public Rect[] getShelfMenuShowReferRects() {
        // Returns a one-element array holding the menu's rect in screen coordinates.
        return new Rect[] { CommonUtils.getViewScreenRect(findViewById(R.id.bookshelf__customshelf_view__menu)) };
    }

    public void setSelectedTab(int id) {
        // The id is passed through unchanged to selectTab.
        tabs.selectTab(id);
    }

    public void setActivedFragmentChangedListener(ChannelTabPager.OnTabChangeListener l) {
        // The tab change listener is handed to the pager's setTransferMode.
        tabs.setTransferMode(l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * The count setter has no effect in this view.
     */
    public void setHeaderViewEnable(boolean show) {
        // Enables or disables the search entry and the sort menu together.
        searchEntry.setEnabled(show);
        header.findViewById(R.id.bookshelf__customshelf_view__menu).setEnabled(show);
    }

    public void setHeaderViewShow(boolean show) {
        // GONE removes the header from layout, but the tab pages keep their 48dp top margin.
        header.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    public void setShowUpdateBooksCount(int count) {
    }
}
