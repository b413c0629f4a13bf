/*
 * Pairs a tab strip with a view flipper: a selection, whether from selectTab or from the strip's
 * delayed selection callback, flips to the flipper child at the same index and then tells the
 * listener the new and old indices. The flipper is the view handed to callers, and selectedIndex
 * filters out repeated selections.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.qanzone.readercore.R;
import com.syteria.core.ui.LinearSelectableView;

public class ChannelTabPager {
    private ViewFlipper flipper;
    /**
     * Starts at -1, so the first selection of a real tab counts as a change and reports an old
     * index of -1.
     */
    private int selectedIndex = -1;
    private TabView tabView;
    private OnTabChangeListener transferMode;

    public interface OnTabChangeListener {
        void onTabChanged(int newIndex, int oldIndex);
    }

    public ChannelTabPager(Context context) {
        flipper = new ViewFlipper(context);

        tabView = new TabView(context);
        tabView.setSelectAnimateEnable(false);
        tabView.setGravity(Gravity.CENTER);
        tabView.setOrientation(LinearLayout.HORIZONTAL);
        tabView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.general__shared__channel_tab));
        tabView.setOnDelayedSelectionChangeListener(new LinearSelectableView.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(LinearSelectableView view, View oldSelectedView, View newSelectedView, boolean isFromClick) {
                onTabSelected(tabView.indexOfChild(newSelectedView));
            }
        });
    }

    public View getView() {
        return flipper;
    }

    public void selectTab(int index) {
        tabView.selectChild(index);
    }

    public void setTransferMode(OnTabChangeListener transferMode) {
        this.transferMode = transferMode;
    }

    private void onTabSelected(final int index) {
        final int oldIndex = selectedIndex;
        // Reselecting the current index does nothing, so the flipper and the listener are not
        // updated twice for the same tab.
        if (oldIndex == index) {
            return;
        }
        selectedIndex = index;
        flipper.setDisplayedChild(selectedIndex);
        if (transferMode != null) {
            transferMode.onTabChanged(selectedIndex, oldIndex);
        }
    }
}
