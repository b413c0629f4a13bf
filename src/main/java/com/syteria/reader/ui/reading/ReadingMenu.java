/*
 * Reading menu layout on top of ReadingMenuBase: a top bar, a bottom bar whose seek frame holds a
 * fixed progress panel, and a sub-menu frame. Opening a sub-panel hides both bars and shows that
 * frame. deactivate and enter report an open sub-panel, so back handling and dispatchPause treat
 * it as active. onStart shows the content, animates the bars in and then adds flag 4. onExit
 * detaches the sub-panel, animates the bars out, then removes flag 4 and hides the content.
 */
package com.syteria.reader.ui.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.async.ThreadUtils;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.EventTracker;

abstract class ReadingMenu extends ReadingMenuBase
{
    private final View topView;

    private final View bottomMainView;

    private final FrameLayout subMenuFrame;

    /**
     * Field initializers run after the ReadingMenuBase constructor returns, so getContext2() and
     * the superclass state are ready here.
     */
    private final ProgressPanel seekMenuPanel = new ProgressPanel(getContext2());

    /**
     * Sub-panel currently shown in subMenuFrame, or null; deactivate reports non-null and onExit
     * clears it.
     */
    private PageNode subMenuPanel = null;

    public ReadingMenu(ComponentHost host)
    {
        super(host);

        topView = findView(R.id.reading__reading_menu_view__top);
        bottomMainView = findView(R.id.reading__reading_menu_bottom_view__main);
        subMenuFrame = (FrameLayout) findView(R.id.reading__reading_menu_bottom_view__sub_menu_frame);

        final FrameLayout seekMenuFrame = (FrameLayout) findView(R.id.reading__reading_menu_bottom_view__seek_menu_frame);

        {
            seekMenuFrame.addView(seekMenuPanel.getContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addChild(seekMenuPanel);
        }

        {
            bringToFront(seekMenuPanel);

            findView(R.id.reading__reading_menu_view__search).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EventTracker.getInstance().logEventWithValue("V2_READING_TOP_TOOLBUTTON", "Search");
                    controller.clearSearch();
                }
            });

            findView(R.id.reading__reading_menu_view__shujia).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Exits the menu first when enter() reports it active, then asks the reader
                    // view to run a null action once ready.
                    dispatchPause();
                    controller.getReaderView().runOnReady((Runnable) null);
                }
            });

            findView(R.id.reading__reading_menu_bottom_view__options).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Builds a fresh options panel on every click; the anchor argument is null and
                    // this implementation ignores it.
                    showSubMenu(new ReadingOptionsPanel(getContext2()), null);
                }
            });

        }
    }

    @Override
    protected void showSubMenu(PageNode subMenuPanel, View anchor)
    {
        // Kept so onExit can detach the panel; showing a second panel before onExit replaces only
        // this reference.
        this.subMenuPanel = subMenuPanel;

        addChild(this.subMenuPanel);

        subMenuFrame.addView(this.subMenuPanel.getContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subMenuFrame.setVisibility(View.VISIBLE);

        bringToFront(this.subMenuPanel);

        // INVISIBLE keeps the bars' layout space; onExit sets them back to VISIBLE before its hide
        // animation.
        topView.setVisibility(View.INVISIBLE);
        bottomMainView.setVisibility(View.INVISIBLE);

        DensityUtil.animateHide(topView, null);
        DensityUtil.animateHide(bottomMainView, null);
        DensityUtil.animateShow(subMenuFrame, null);
    }

    @Override
    protected boolean deactivate()
    {
        // True while a sub-panel is open; handleBackPressed then returns false, leaving the back
        // press to other handling.
        if (subMenuPanel != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean enter()
    {
        // Counts an open sub-panel as active even if the content view is not VISIBLE, so
        // dispatchPause still exits.
        return super.enter() || deactivate();
    }

    @Override
    protected void activate()
    {
        super.activate();
    }

    @Override
    protected void onStart(boolean animate)
    {
        bringToFront(seekMenuPanel);

        seekMenuPanel.getActiveChild();

        // The visibility change and the animations are handed to ThreadUtils.runLater;
        // super.onStart, which refreshes the bar buttons through activate, is called directly
        // after.
        ThreadUtils.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                getContentView().setVisibility(View.VISIBLE);

                DensityUtil.animateShowTop(topView, null);

                DensityUtil.animateShowBottom(bottomMainView, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Flag 4 is added only once the bottom bar's show animation ends; onExit
                        // removes it the same way.
                        controller.updateFlags(4, 0);
                    }
                });
            }
        });

        super.onStart(animate);
    }

    @Override
    protected void onExit()
    {
        // super.onExit runs first, so a pending action from showThen runs before the sub-panel is
        // detached.
        super.onExit();

        if (subMenuPanel != null)
        {
            removeChild(subMenuPanel);
            subMenuFrame.removeAllViews();
            subMenuPanel = null;
        }

        topView.setVisibility(View.VISIBLE);
        bottomMainView.setVisibility(View.VISIBLE);

        ThreadUtils.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                DensityUtil.animateHideTop(topView, null);

                DensityUtil.animateHideBottom(bottomMainView, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Flag removal and hiding wait for the bottom bar's hide animation; until
                        // then enter() still sees VISIBLE content.
                        controller.updateFlags(0, 4);
                        getContentView().setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        // The sub-menu frame is hidden at once, without animation, and emptied even when no
        // sub-panel was recorded.
        subMenuFrame.setVisibility(View.GONE);
        subMenuFrame.removeAllViews();
    }
}
