/*
 * Stacks reader pages and wraps each pushed page in a DimPage: an opaque black cover with the page
 * on top, padded from the left so it fills a fraction of the screen width at the right edge.
 * Pushing a page fades the page below to 0.3 alpha, or to 0 when that page is a BlankPage. Once
 * the fade ends, lower pages that the new top page covers are hidden. Removing pages reverses
 * this: visibility is recomputed from the active page downward, and the page beneath fades back to
 * full alpha. Tapping the exposed strip of a partial-width page removes pages back to an entry of
 * a different width.
 */
package com.syteria.reader.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ui.general.PageStack.StackEntry;
import com.syteria.reader.ui.general.PageStack.TransitionType;
import com.syteria.reader.ui.general.SlideTransition;

public class ReaderStackView extends SlideTransition implements
        PageCounterProvider {
    public ReaderStackView(ComponentHost host) {
        super(host);
        setHiddenVisibility(0);
    }

    /**
     * Reports 0 regardless of how many pages the stack holds.
     */
    private final PageCounter pageCounter = new PageCounter() {
        @Override
        public int getCount() {
            return 0;
        }
    };

    @Override
    public PageCounter getActiveChild() {
        return pageCounter;
    }

    /**
     * Adds the page only when it has no entry yet, with no transition, a zero duration and no
     * callback; returns whether it was added.
     */
    public boolean findOverlay(final PageNode child) {
        final StackEntry entry = findEntry(child);

        if (entry == null) {
            // The width fraction is 0.618 when the host setting is on, otherwise 1.0; below 1.0
            // the DimPage also installs tap-to-dismiss.
            addEntry(new DimPage(getContext2(), child,
                            ReaderEnvironment.getInstance().isHostEnabled() ?
                                    0.618f : 1.0f), null,
                    0, null);
            // Dims whatever lies under the page that dispatchMenu returns.
            fadeBehind(dispatchMenu());
            return true;
        }

        return false;
    }

    /**
     * Same as findOverlay, but the page slides in with an IN transition over 300 ms and the
     * callback is passed to addEntry.
     */
    public boolean pushPageAnimated(final PageNode child,
                                    final Runnable callback) {
        final StackEntry entry = findEntry(child);

        if (entry == null) {
            final Animation transition = createTransition(TransitionType.IN,
                    child);
            addEntry(new DimPage(getContext2(), child,
                            ReaderEnvironment.getInstance().isHostEnabled() ?
                                    0.618f : 1.0f), transition,
                    300, callback);
            fadeBehind(dispatchMenu());
            return true;
        }

        return false;
    }

    /**
     * Always full width, so unlike the other push paths no tap-to-dismiss listener is installed.
     */
    @Override
    public boolean pushPage(final PageNode child, final Runnable callback) {
        final StackEntry entry = findEntry(child);

        if (entry == null) {
            final Animation transition = createTransition(TransitionType.IN,
                    child);
            addEntry(new DimPage(getContext2(), child, 1.0f), transition, 300, callback);
            fadeBehind(dispatchMenu());
            return true;
        }

        return false;
    }

    @Override
    public boolean removePage(PageNode child, Runnable callback) {
        if (super.removePage(child, callback)) {
            // Only after a successful removal, visibility is recomputed from the page getNextPage
            // returns, downward.
            showVisiblePages(getNextPage(child));
            return true;
        }
        return false;
    }

    /**
     * For DimPage and BlankPage entries, the pages below the entry's activated page are re-shown
     * before the superclass removes the entry.
     */
    @Override
    protected void removeEntry(StackEntry page) {
        if (page instanceof DimPage || page instanceof BlankPage) {
            final PageNode target = ((StackEntry) page).activate();
            showVisiblePages(target);
        }
        super.removeEntry(page);
    }

    /**
     * Blank entries fade instead of sliding, in for IN and UP and out for OUT and DOWN; any other
     * type gives null there.
     */
    @Override
    protected Animation createTransition(TransitionType type, PageNode page) {
        Animation animation = null;

        if (isTopBlank(page)) {
            switch (type) {
                case IN:
                case UP:
                    animation = new AlphaAnimation(0.0f, 1.0f);
                    break;
                case OUT:
                case DOWN:
                    animation = new AlphaAnimation(1.0f, 0.0f);
                    break;
            }
        } else {
            animation = super.createTransition(type, page);
        }

        return animation;
    }

    /**
     * Alpha 0.3 matches the level fadeBehind leaves a covered page at; fillAfter keeps DOWN at 0.3
     * after it ends, and types other than UP and DOWN give null.
     */
    @Override
    protected Animation createTransition(TransitionType type) {
        Animation animation = null;

        switch (type) {
            case UP:
                animation = new AlphaAnimation(0.3f, 1.0f);
                break;
            case DOWN:
                animation = new AlphaAnimation(1.0f, 0.3f);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                break;
        }

        return animation;
    }

    /**
     * Does nothing when the page has no previous page.
     */
    private void fadeBehind(PageNode child) {
        final PageNode prev = getPreviousPage(child);
        if (prev == null)
            return;

        // A BlankPage below fades out fully; any other page stays faintly visible at 0.3.
        final float alpha = isTopBlank(prev) ? 0.0f : 0.3f;

        // Fades from 1.0 over 300 ms, and only when the fade finishes are covered pages hidden, so
        // they stay visible during the animation.
        DensityUtil.animateAlpha(prev.getContentView(),
                1.0f, alpha, 300, true, new Runnable() {
                    @Override
                    public void run() {
                        hideCoveredPages();
                    }
                });
    }

    // hides the pages that the top page covers completely
    private void hideCoveredPages() {
        // A DimPage's width grows with its dim amount, so a lower page no wider than the top one
        // is fully covered.
        final StackEntry top = getTopEntry();

        // A blank top entry hides nothing; any other top entry is cast to DimPage.
        if (top instanceof BlankPage)
            return;

        final float maxDim = ((DimPage) top).getDimAmount();

        // Stops before index dispatchUp() - 1, which leaves that last index visible.
        for (int i = 0; i < dispatchUp() - 1; ++i) {
            final StackEntry entry = getEntry(i);

            // E.g. a top at 0.618 hides lower 0.618 pages but leaves 1.0 pages visible, because
            // they stick out to its left; a top at 1.0 hides every lower DimPage.
            if (entry instanceof DimPage
                    && Float.compare(((DimPage) entry).getDimAmount(), maxDim) <= 0) {
                entry.getContentView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks from the active page down to index 0, showing a DimPage only when it is wider than
     * every page already shown above it.
     */
    private void showVisiblePages(PageNode activePage) {
        final int max = indexOfPage(activePage);
        float maxDim = 0.0f;

        for (int i = max; i >= 0; --i) {
            final PageNode page = getPage(i);
            final StackEntry entry = findEntry(page);

            if (entry instanceof DimPage) {
                final float dim = ((DimPage) entry).getDimAmount();

                // E.g. dims 1.0, 0.618, 0.618 with index 2 active: index 2 shows (0.618 > 0),
                // index 1 stays as it is (equal), and index 0 shows (1.0 > 0.618).
                if (Float.compare(dim, maxDim) > 0) {
                    entry.getContentView().setVisibility(View.VISIBLE);
                    maxDim = dim;
                }
            }
        }

        // Undoes fadeBehind: the previous page animates from 0 or 0.3 back to 1.0 over 300 ms,
        // with no end callback.
        final PageNode prevPage = getPreviousPage(activePage);
        if (prevPage == null)
            return;

        final float alpha = isTopBlank(prevPage) ? 0.0f : 0.3f;

        DensityUtil.animateAlpha(prevPage.getContentView(), alpha, 1.0f, 300, false, null);
    }

    /**
     * False also when the page has no entry at all.
     */
    private boolean isTopBlank(PageNode child) {
        final StackEntry entry = findEntry(child);

        if (entry instanceof BlankPage)
            return true;

        return false;
    }

    /**
     * Puts the page's view over a full-size opaque cover inside a frame whose left padding sets
     * the visible width.
     */
    private class DimPage extends StackEntry {
        private final FrameLayout dimView;
        private final float dimAmount;

        public DimPage(ComponentHost host, PageNode child, float dimAmount) {
            super(host, child);

            this.dimAmount = dimAmount;

            dimView = new FrameLayout(getContext2()) {
                @Override
                protected void onMeasure(int widthMeasureSpec,
                                         int heightMeasureSpec) {
                    // E.g. width 1080 and dim 0.618 give overlayWidth 667; if the 420 dp minimum
                    // is 840 px, finalWidth is 840, which is not above round(1080 * 0.8) = 864, so
                    // the padding is 240.
                    final int width = getResources().getDisplayMetrics().widthPixels;
                    final int overlayWidth =
                            Math.round((float) width * dimAmount);
                    final int minWidth = DensityUtil.dipToPx(getContext(), 420.0f);
                    final int finalWidth = Math.max(overlayWidth, minWidth);

                    // ensure the minimum width
                    final int padding =
                            finalWidth > Math.round((float) width * 0.8f) ? 0 :
                                    width - finalWidth;
                    // At dim 1.0 finalWidth is 1080, which exceeds 864, so the padding is 0 and
                    // the page fills the screen.
                    setPadding(padding, 0, 0, 0);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };

            dimView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            final View coverView = new View(getContext2());
            // 0xff << 24 is 0xff000000, opaque black.
            coverView.setBackgroundColor(0xff << 24);
            // A disabled but clickable view still consumes touches, so they do not pass through to
            // views beneath.
            coverView.setEnabled(false);
            coverView.setClickable(true);

            dimView.addView(coverView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The view deactivate() returns is added last, so it draws above the cover.
            dimView.addView(deactivate(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            setContentView(dimView);

            // check dim
            if (Float.compare(this.dimAmount, 1.0f) < 0) {
                // handles clicking
                dimView.setOnTouchListener(new View.OnTouchListener() {
                    // Installed only for widths below full, since only they leave a strip to tap;
                    // every event is consumed.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On release, entries are scanned from the highest index down: the first
                        // BlankPage, or the first entry whose dim differs from this page's, has
                        // its page passed to removePage.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            for (int i = ReaderStackView.this.dispatchUp() - 1; i >= 0; --i) {
                                final StackEntry entry = ReaderStackView.this.getEntry(i);
                                if (entry instanceof BlankPage) {
                                    final PageNode page =
                                            entry.activate();
                                    ReaderStackView.this.removePage(page, null);
                                    return true;
                                }
                                // Non-blank entries are cast to DimPage here; e.g. with dims 1.0,
                                // 0.618, 0.618 the scan skips both 0.618 entries and passes the
                                // 1.0 entry's page.
                                float dim =
                                        ((DimPage) entry).getDimAmount();
                                if (Float.compare(dim, dimAmount) != 0) {
                                    final PageNode page =
                                            entry.activate();
                                    ReaderStackView.this.removePage(page, null);
                                    return true;
                                }
                            }
                            // Reached when every entry shares this page's dim, so only the top
                            // page is popped.
                            ReaderStackView.this.popPage((Runnable) null);
                        }
                        // consumes
                        return true;
                    }
                });
            }
        }

        public final float getDimAmount() {
            return dimAmount;
        }

        /**
         * Detaches the cover and the page view from the frame once the entry exits.
         */
        @Override
        protected void onExit() {
            super.onExit();
            dimView.removeAllViews();
        }

        /**
         * Returns true for every key except back, so only back is left unhandled.
         */
        @Override
        protected boolean onKeyUp(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * An entry with no host and no page; transitions fade instead of sliding, the page below it
     * fades to 0 rather than 0.3, and the tap scan removes it first.
     */
    private class BlankPage extends StackEntry {
        private FrameLayout container;

        protected BlankPage() {
            super((ComponentHost) null, (PageNode) null);
        }

        @Override
        protected void onExit() {
            super.onExit();
            container.removeAllViews();
        }

        /**
         * Consumes every key except back, like DimPage.
         */
        @Override
        protected boolean onKeyUp(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
                default:
                    return true;
            }
        }
    }
}
