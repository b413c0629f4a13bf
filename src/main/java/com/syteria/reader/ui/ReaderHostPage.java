/*
 * Hosts a ReaderStackView as both its content view and its child, and routes page operations to
 * it. Each push or pop first brings the stack view to the front and then passes the page through.
 * pushPage uses the stack's non-animated findOverlay path. pushPageFull uses the stack's
 * full-width pushPage path.
 */
package com.syteria.reader.ui;

import android.view.View;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;

public class ReaderHostPage extends PageNode {

    /**
     * A field initializer, so it runs after the superclass constructor and before the constructor
     * body below uses it.
     */
    private final ReaderStackView stackView =
            new ReaderStackView(getContext2());

    public ReaderHostPage(ComponentHost host) {
        super(host);
        setContentView(stackView.getContentView());
        addChild(stackView);
        bringToFront(stackView);
    }

    /**
     * Returns whatever the stack's dispatchDestroy returns.
     */
    public View getActiveChild() {
        return stackView.dispatchDestroy();
    }

    public void addContentView(View view) {
        stackView.setPlaceholderView(view);
    }

    /**
     * The count comes from the stack's dispatchUp.
     */
    public int getPageCount() {
        return stackView.dispatchUp();
    }

    /**
     * The stack's pushPage always wraps the page at full width, with a 300 ms transition.
     */
    public boolean pushPageFull(PageNode child, Runnable callback) {
        bringToFront(stackView);
        return stackView.pushPage(child, callback);
    }

    public boolean pushPageAnimated(PageNode child, Runnable callback) {
        bringToFront(stackView);
        return stackView.pushPageAnimated(child, callback);
    }

    /**
     * Pops the pages above child, so child shows on top.
     */
    public boolean popPage(PageNode child) {
        bringToFront(stackView);
        return stackView.removePage(child, null);
    }

    /**
     * Adds the page with no transition and returns false if it is already in the stack.
     */
    public boolean pushPage(PageNode child) {
        bringToFront(stackView);
        return stackView.findOverlay(child);
    }
}
