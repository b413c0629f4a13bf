/*
 * Hosts the bookshelf screen: the constructor registers the page as a local component of its
 * context, builds a tabbed shelf view and places a view switcher in the first tab. A search click
 * lays a selection bar over the shelf and hides the header until back or hideSelectionBar removes
 * it. Tab requests by id go through showTab and selectTab, which either wait for open popups to
 * close or dispatch back first, then select the tab and run the callback. scanLocalBooks makes
 * sure the books folder exists, scans it and asks the host's BookshelfController to refresh when
 * the scan finishes.
 */
package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.sys.RunnableUtils;
import com.syteria.reader.ui.ReaderComponent;
import com.syteria.reader.ui.general.ReaderBaseFrame;

import java.io.File;
import java.util.List;

public class BookshelfPage extends ReaderBaseFrame
        implements ReaderComponent, BookshelfController2 {

    private CustomShelfView shelfView;

    private BookshelfViewSwitcher shelfAdapter;

    private BookshelfFragment selectionBar;

    @Override
    protected boolean handleNavigateUp() {
        // The three overrides here all return false, so this page declines navigate-up handling,
        // focus and the options menu.
        return false;
    }

    @Override
    protected boolean acceptsFocus() {
        return false;
    }

    @Override
    protected boolean acceptsMenu() {
        return false;
    }

    @Override
    public boolean accept2(String tabId) {
        // Ids arrive with flush set, which selectTab treats as its wait-for-popups path, and with
        // a null callback.
        return showTab(tabId, null, true, null);
    }

    public boolean showTab(String tabId, Object animator, boolean flush, Runnable callback) {
        // Maps "all" to 0, "purchased" to 1 and "cloud" to 2; any other id leaves -1 and returns
        // false without touching the view. tabId must be non-null because equals is called on it.
        int index = -1;
        if (tabId.equals("all")) {
            index = 0;
        }
        if (tabId.equals("purchased")) {
            index = 1;
        }
        if (tabId.equals("cloud")) {
            index = 2;
        }
        if (index >= 0) {
            return selectTab(index, flush, callback);
        } else {
            return false;
        }
    }

    @Override
    protected void onStart(boolean firstTime) {
        super.onStart(firstTime);
        // Only on the first start is the view switcher raised to the front of the child stack.
        if (firstTime) {
            bringToFront(shelfAdapter);
        }
    }

    @Override
    protected void onEnter() {
        super.onEnter();
    }

    @Override
    protected void onExit() {
        super.onExit();
    }

    /**
     * The shelf shows the view switcher in its first tab; this page is the shelf's
     * BookshelfController2, found through its context.
     */
    public BookshelfPage(ComponentHost host) {
        super(host);
        getContext2().addLocalComponent(this);
        shelfView = new CustomShelfView(getContext2());
        setContentView(shelfView);
        shelfAdapter = new BookshelfViewSwitcher(getContext2());
        addChild(shelfAdapter);
        shelfView.addTabPage(shelfAdapter.getContentView());
        // Tab 0 is the switcher page added just above, so it is the visible tab from the start.
        shelfView.setSelectedTab(0);
        shelfView.setOnSearchClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showSelectionBar();
            }
        });
    }

    /**
     * Shows the search over the shelf, hiding the header; back or hideSelectionBar closes it.
     */
    public void showSelectionBar() {
        // A second search click while the bar is open does nothing, so at most one selection bar
        // exists at a time.
        if (selectionBar != null)
            return;
        selectionBar = new BookshelfFragment(getContext2());
        addChild(selectionBar);
        shelfView.addView(selectionBar.getContentView());
        bringToFront(selectionBar);
        shelfView.setHeaderViewShow(false);
    }

    public void hideSelectionBar() {
        if (selectionBar == null)
            return;
        // Undoes showSelectionBar step by step; clearing the field lets the next search click
        // build a fresh bar.
        shelfView.removeView(selectionBar.getContentView());
        removeChild(selectionBar);
        selectionBar = null;
        shelfView.setHeaderViewShow(true);
    }

    @Override
    public void setHeaderEnabled(boolean enabled) {
        shelfView.setHeaderViewEnable(enabled);
    }

    @Override
    public void scanLocalBooks() {
        // No scan starts while any popup is open.
        if (this.getPopupCount() > 0)
            return;

        String booksPath = com.syteria.reader.ReaderEnvironment.getInstance().getBooksDir().getAbsolutePath();
        File booksFolder = new File(booksPath);
        // Creates the books folder when it is absent; mkdir makes only the last level of the path.
        if (!booksFolder.isDirectory()) {
            booksFolder.mkdir();
        }

        BookScanTask scanTask = new BookScanTask();
        scanTask.prepare(getContext2(), new BookScanTask.ScanListener() {
            // Per-folder callbacks are ignored; the refresh waits for the whole scan.
            @Override
            public void onFolderFound(FolderEntry folder) {
            }

            @Override
            public void onScanFinished(List<FolderEntry> folderList, BookScanTask.ScanResult scanResult) {
                // Let the bookshelf reload once the scan is over
                ManagedContextWrapper.findHostContext(getContext2())
                        .getComponent(BookshelfController.class)
                        .notifyRefresh();
            }
        }, booksPath, true);

        scanTask.execute();
    }

    private boolean selectTab(int index, boolean animate, final Runnable callback) {
        final int tabIndex = index;

        // With animate set, runAfterPopupsClosed receives the selection; when it returns false,
        // the tab is selected and the callback run right here instead. Without animate, back is
        // dispatched first and the tab switches at once. Either way the method returns true.
        if (animate) {
            boolean pushing = runAfterPopupsClosed(new Runnable() {

                @Override
                public void run() {
                    shelfView.setSelectedTab(tabIndex);
                    // accept2 passes a null callback, so runSafely receives null on that path.
                    RunnableUtils.runSafely(callback);
                }
            });
            if (!pushing) {
                shelfView.setSelectedTab(index);
                RunnableUtils.runSafely(callback);
            }
        } else {
            dispatchBackPressed();
            shelfView.setSelectedTab(index);
            RunnableUtils.runSafely(callback);
        }
        return true;
    }

    @Override
    protected boolean handleFallbackBack() {

        // Back closes the selection bar only when dispatchUp returns zero or less and a bar is
        // open; in every other case handling falls to the superclass.
        if (dispatchUp() <= 0 && selectionBar != null) {
            hideSelectionBar();
            return true;
        }
        return super.handleFallbackBack();

    }

}
