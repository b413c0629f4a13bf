/*
 * Shows two pages side by side in a FlipperView: a side menu 75% of the screen wide, followed by a
 * full-width content frame. After construction it is queued to snap to the content page at index
 * 1. A click on the menu frame scrolls back to the content page. getShowingChildIndex reports
 * which child lies fully inside the viewport, and returns -1 when none does.
 */
package com.syteria.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syteria.core.async.ThreadUtils;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ui.general.FlipperView;

public class SideFrameView extends FlipperView implements Runnable {

    private final FrameLayout contentFrame = new FrameLayout(getContext());
    private final FrameLayout sideMenuFrame = new FrameLayout(getContext());

    public SideFrameView(Context context) {
        super(context);
        // E.g. a 1080 px wide screen gives an 810 px menu.
        final int sideWidth = Math.round(DensityUtil.getScreenWidth(context) * 0.75f);
        addPageView(sideMenuFrame, new LinearLayout.LayoutParams(
                sideWidth, LayoutParams.MATCH_PARENT));
        sideMenuFrame.setVisibility(View.VISIBLE);

        // Added second, so the content frame is child index 1 for showContent and run.
        addPageView(contentFrame, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Only clicks that reach the frame itself scroll back to the content page.
        sideMenuFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent(null);
            }
        });

        // Queues run() on this view instead of snapping during construction.
        ThreadUtils.runLater(this);
    }

    public void setSideMenuView(int layoutResID) {
        // Inflates against the frame for layout params without attaching; the overload below adds
        // the view.
        setSideMenuView(LayoutInflater.from(getContext()).inflate(layoutResID, sideMenuFrame, false));
    }

    /**
     * Each call adds another view; earlier ones stay in the frame.
     */
    public void setSideMenuView(View view) {
        sideMenuFrame.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, contentFrame, false));
    }

    public void setContentView(View view) {
        contentFrame.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showContent(final Runnable callback) {
        // Scrolls with the callback passed through; snapping in run() jumps to the same index.
        scrollToChild(1, callback, null);
    }

    @Override
    public void run() {
        snapToChild(1);
    }

    @Override
    public int getShowingChildIndex() {
        // Uses each child's laid-out bounds, so before layout no child matches.
        final int count = getChildCount();
        final Rect rect = getViewportBounds();

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            Rect rect2 = new Rect(child.getLeft(), child.getTop(),
                    child.getRight(), child.getBottom());

            // The first child lying wholly inside the viewport wins; during a scroll, when both
            // pages are only partly visible, the result is -1.
            if (rect.contains(rect2) || rect.equals(rect2))
                return i;
        }

        return -1;
    }

}
