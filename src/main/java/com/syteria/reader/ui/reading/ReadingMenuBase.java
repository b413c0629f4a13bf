/*
 * Shared behaviour of the reading menu overlay: the subclass's view is wrapped in a full-screen
 * frame whose visibility is the shown state that enter() reports. Tapping the frame's background
 * exits. The navigation, night-mode and bookmark buttons each log an event, exit the menu through
 * dispatchPause, then act on the controller. onStart refreshes button states and reports
 * visibility, and showThen stores one action that the next onExit runs.
 */
package com.syteria.reader.ui.reading;

import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.EventTracker;
import com.syteria.reader.ReaderView;
import com.syteria.reader.ui.general.OverlayStack;

abstract class ReadingMenuBase extends OverlayStack
{
    /**
     * The reading page registers its control before it builds the menu.
     */
    protected final ReadingFeature controller = getContext2().getComponent(ReadingFeature.class);

    /**
     * Set by showThen, run at most once by the next onExit, then cleared; null means nothing is
     * pending.
     */
    private Runnable pendingAction = null;

    private final View nightModeView;

    private final View bookmarkView;

    public ReadingMenuBase(ComponentHost host)
    {
        super(host);

        // getActiveChild is abstract and called during this constructor, before subclass fields
        // are initialized, so implementations must not depend on them.
        FrameLayout contentFrame = new FrameLayout(getContext2());
        contentFrame.addView(getActiveChild(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentFrame);

        getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nightModeView = findView(R.id.reading__reading_menu_bottom_view__night_mode);
        bookmarkView = findView(R.id.reading__reading_menu_view__bookmark);

        {
            // Clicks on the full-screen background, outside the buttons that have their own
            // listeners, close the menu.
            getContentView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onExit();
                }
            });

            findView(R.id.reading__reading_menu_bottom_view__navigation).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    EventTracker.getInstance().logEventWithValue("V2_READING_TOP_TOOLBUTTON", "Navigation");
                    ReadingMenuBase.this.dispatchPause();
                    controller.goUp();
                }
            });

            nightModeView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // day holds isNightMode(): true logs Day and switches night mode off, false
                    // logs Night and switches it on.
                    boolean day = ReadingMenuBase.this.controller.isNightMode();
                    if (day)
                    {
                        EventTracker.getInstance().logEventWithValue("V2_READING_TOP_TOOLBUTTON", "Day");
                    } else
                    {
                        EventTracker.getInstance().logEventWithValue("V2_READING_TOP_TOOLBUTTON", "Night");
                    }
                    ReadingMenuBase.this.dispatchPause();
                    controller.setNightMode(!day);
                }
            });

            bookmarkView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    EventTracker.getInstance().logEventWithValue("V2_READING_TOP_TOOLBUTTON", "Bookmark");
                    ReadingMenuBase.this.dispatchPause();
                    controller.toggleBookmark();
                }
            });

        }
    }

    public void exit()
    {
        // Runs the start path, onStart(false), without animation; it does not call onExit.
        onStart(false);
    }

    public void dispatchPause()
    {
        // Exits only when enter() reports the menu active, so a call on a hidden menu does
        // nothing.
        if (enter())
            onExit();
    }

    protected abstract void showSubMenu(PageNode subMenuPanel, View anchor);

    protected abstract boolean deactivate();

    protected abstract View getActiveChild();

    public boolean enter()
    {
        // ReadingMenu sets VISIBLE in the deferred step of onStart and INVISIBLE after the hide
        // animation ends.
        return getContentView().getVisibility() == View.VISIBLE;
    }

    @Override
    protected boolean handleBackPressed()
    {
        // Returns false, leaving the back press unhandled, when a sub-panel is open, the
        // controller is locked, the SDK is below 19 or the device has a permanent menu key.
        if (deactivate() ||
                controller.isLocked() ||
                (Build.VERSION.SDK_INT < 19 ||
                        ViewConfiguration.get(getContext2()).hasPermanentMenuKey()) ||
                controller.isLocked())
        {
            return false;
        }

        // The menu closes first; the stored action runs in onExit and asks the ReaderView feature
        // to run a null action once ready.
        showThen(new Runnable()
        {
            @Override
            public void run()
            {
                getHost().queryFeature(ReaderView.class).runOnReady((Runnable) null);
            }
        });

        return true;
    }

    @Override
    protected void onStart(boolean animate)
    {
        activate();
        super.onStart(animate);
        // The menu is shown again (not entered again): the page's read-aloud button follows it.
        controller.dispatchVisibilityChanged(true);
    }

    @Override
    protected void onEnter()
    {
        super.onEnter();

        controller.dispatchVisibilityChanged(true);
    }

    @Override
    protected void onExit()
    {
        super.onExit();

        if (pendingAction != null)
        {
            // Runs after super.onExit; a showThen made inside the action is discarded by the null
            // assignment that follows.
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    protected boolean handleFallbackBack()
    {
        requestUp();
        return true;
    }

    protected void showThen(Runnable action)
    {
        // Only one action is held: a second call before onExit replaces the first.
        pendingAction = action;

        requestUp();
    }

    /** The menu's bottom bar. */
    public View getBottomView()
    {
        return findView(R.id.reading__reading_menu_bottom_view__main);
    }

    protected void activate()
    {
        // The bookmark button is selected when the controller's page-mark list is non-empty.
        bookmarkView.setSelected(controller.getPageMarks().size() > 0);

        nightModeView.setSelected(controller.isNightMode());
        // The night-mode button is removed from layout (GONE) while the controller has flag 2.
        nightModeView.setVisibility(controller.hasFlag(2) ? View.GONE : View.VISIBLE);
    }
}
