package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.reader.ui.general.ChannelTabPager;
import com.syteria.util.CommonUtils;

public class CustomShelfView extends FrameLayout {
    private ChannelTabPager tabs;

    public CustomShelfView(Context context) {
        super(context);

        tabs = new ChannelTabPager(context);
        addView(tabs.getView(), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public Rect[] getShelfMenuShowReferRects() {
        // A single rect, for the menu view found by id among this view's descendants.
        return new Rect[] { CommonUtils.getViewScreenRect(findViewById(R.id.bookshelf__customshelf_view__menu)) };
    }

    public void setSelectedTab(int id) {
        tabs.selectTab(id);
    }

    /**
     * The listener is handed to the pager through setTransferMode.
     */
    public void setActivedFragmentChangedListener(ChannelTabPager.OnTabChangeListener l) {
        tabs.setTransferMode(l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * These header and count setters have no effect in this view.
     */
    public void setHeaderViewEnable(boolean show) {
    }

    public void setHeaderViewShow(boolean show) {
    }
    
    public void setShowUpdateBooksCount(int count) {
    }
}
