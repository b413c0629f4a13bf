/*
 * Hosts the reader screen: it opens a book into a reading page, shows a bookshelf page when no
 * book is open, and switches the window between windowed and fullscreen modes. When the frame is
 * activated, the book path in the launching intent is read and opened through openBookWithCover,
 * or the shelf is shown when the intent has no path. The open book lives in currentPage, and its
 * content view is added to and removed from mainFrameView alongside the child registration.
 * Closing a book either finishes the activity (runOnReady) or returns to the shelf
 * (onBackRequested). The enter transition for a new book runs through a one-at-a-time step queue.
 */
package com.syteria.reader;

import android.graphics.Color;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.DismissMode;
import com.syteria.core.app.ManagedActivity;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.ui.Indexed;
import com.syteria.reader.ui.MainFrameView;
import com.syteria.reader.ui.ReaderHostPage;
import com.syteria.reader.ui.bookshelf.BookshelfHostPage;
import com.syteria.reader.ui.general.PicView;
import com.syteria.reader.ui.general.ReaderBaseFrame;
import com.syteria.reader.ui.reading.ReadingController3;
import com.syteria.reader.ui.reading.ReadingPage;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

class ReaderFrame extends ReaderBaseFrame implements ReaderView
{
    /**
     * Set on each successful open that passes the checks in openBookWithCover; it may be null when
     * opened through openBook.
     */
    private PicView picView;
    /**
     * Wrapped steps waiting for the active one to finish, run first in, first out.
     */
    private final LinkedList<Runnable> pendingSteps = new LinkedList<>();

    /**
     * The wrapper of the step now running, or null when the queue is idle.
     */
    private Runnable activeStep = null;

    /**
     * One toast reused for every message, so a new text replaces the one on screen instead of
     * stacking.
     */
    private Toast toast = null;

    /**
     * Wanted state of the system bars; onWindowFocusChanged reapplies it, and the show and hide
     * methods return early when it already matches.
     */
    private boolean barsShown = true;

    private boolean windowFocused = false;

    private boolean reloadPending = false;
    /**
     * A set, so adding the same listener twice keeps one entry; null listeners are ignored.
     */
    private final Set<ReaderView.SidePagesChangedListener> sidePagesListeners = new HashSet<>();

    private BookshelfHostPage bookshelfView = null;

    /**
     * The open book's reading page, or null when no book is open; most delegating methods read it.
     */
    private ReadingPage currentPage = null;

    private final Indexed pageMetrics = new PageMetricsProvider();

    private final MainFrameView mainFrameView;

    /**
     * Registers the frame with its context here and unregisters it in onDetach; the black frame
     * view is the parent of both the shelf and the book views.
     */
    public ReaderFrame(ComponentHost host)
    {
        super(host);
        getContext2().addComponent(this);

        this.mainFrameView = 
            new MainFrameView(getContext2());

        this.mainFrameView.setBackgroundColor(Color.BLACK);
        setContentView(this.mainFrameView);
    }

    @Override
    public boolean runUnderCondition(PageNode node, final Runnable action)
    {
        // Each page operation below brings the reading page to the front before delegating, so the
        // change happens on the visible page.
        final ReaderHostPage c = getCurrentPage();
        bringToFront(c);

        return c.pushPageFull(node, action);
    }

    @Override
    public boolean pushPage(PageNode page)
    {
        ReaderHostPage c = getCurrentPage();
        bringToFront(c);
        return c.pushPage(page);
    }

    @Override
    public boolean pushPageAnimated(PageNode page, Runnable completion)
    {
        ReaderHostPage c = getCurrentPage();
        bringToFront(c);
        return c.pushPageAnimated(page, completion);
    }

    @Override
    public boolean handleLongPress(PageNode page)
    {
        ReaderHostPage c = getCurrentPage();
        bringToFront(c);
        // A long press pops the given page from the reading page's stack.
        return c.popPage(page);
    }

    @Override
    public boolean accept2(String uri)
    {
        // Links go through the asynchronous path with no input object or completion action.
        return openInternalLink(uri, null, true, null);
    }

    public boolean openInternalLink(String uri, final Object inputObject, final boolean async, final Runnable completionAction)
    {
        String uri_s = uri.toLowerCase(Locale.US);

        // The length check turns away a bare prefix with nothing after it.
        if ((uri_s.startsWith("qanzone-reader://")) && (uri_s.length() > "qanzone-reader://".length()))
        {
            String cmd = uri_s.substring("qanzone-reader://".length());

            if ((cmd.startsWith("reading/")) && (cmd.length() > "reading/".length()))
            {
                cmd = cmd.substring("reading/".length());
                // With no book open, a reading link is dropped.
                if (this.currentPage != null)
                    this.currentPage.handleLink(cmd, inputObject, async, completionAction);
            }
            else {
                runOnReady(null);
            }
        }
        return false;
    }

    @Override
    public Indexed getSettings()
    {
        return this.pageMetrics;
    }

    @Override
    public void pageIndexChanged(int newPageIndex)
    {
        getManagedActivity().pageIndexChanged(newPageIndex);
    }

    @Override
    public void removeAppCallback(DismissMode mode)
    {
        getManagedActivity().removeAppCallback(mode);
    }

    @Override
    public float[] getPageMargins()
    {
        // Fixed margins, the same for every page and book.
        return new float[] { 0.02F, 1.0F };
    }

    @Override
    public void setFontScale(float value)
    {
        getManagedActivity().setFontScale(value);
    }

    @Override
    public void setFullScreen(boolean enabled)
    {
    }

    /** The reading settings' layout mode: the orientation the screen is kept in. */
    @Override
    public void goToPage(int orientation)
    {
        getActivity().setRequestedOrientation(orientation);
    }

    @Override
    public void addAppCallback(DismissMode dismiss)
    {
        getManagedActivity().addAppCallback(dismiss);
    }

    @Override
    public void setBrightness(float value)
    {
        getManagedActivity().setBrightness(value);
    }

    @Override
    public Drawable getBackgroundDrawable()
    {
        // Only the open book supplies a background; with no book the result is null.
        ReaderHostPage c = getCurrentPage();
        if (c == null) {
            return null;
        }

        if (c == this.currentPage) {
            return this.currentPage.getBackgroundDrawable();
        }

        return null;
    }

    public Book getCurrentBook()
    {
        return this.currentPage != null ? this.currentPage.getBook() : null;
    }

    @Override
    public void clearPageCache()
    {
        // Shows the system bars (the shelf) by applying the windowed flags; a second call while
        // they are shown does nothing.
        if (this.barsShown) {
            return;
        }
        this.barsShown = true;
        applyWindowedFlags();
    }

    @Override
    public void reloadPage()
    {
        // Hides the system bars for reading by applying the fullscreen flags; a no-op when they are
        // already hidden.
        if (!this.barsShown) {
            return;
        }
        this.barsShown = false;
        applyFullscreenFlags();
    }

    @Override
    public boolean isPageTurning()
    {
        // True whenever the reading page holds at least one page; getPageCount is read without a
        // null check on the page.
        return getCurrentPage().getPageCount() > 0;
    }

    @Override
    public void addSidePagesChangedListener(ReaderView.SidePagesChangedListener listener)
    {
        if (listener != null)
        {
            this.sidePagesListeners.add(listener);
        }
    }

    @Override
    public void removeSidePagesChangedListener(ReaderView.SidePagesChangedListener listener)
    {
        if (listener != null)
        {
            this.sidePagesListeners.remove(listener);
        }
    }

    @Override
    public void showMessage(String text)
    {
        if (this.toast == null) {
            this.toast = Toast.makeText(getContext2(), text, 
                0);
        }
        this.toast.setText(text);
        this.toast.show();
    }

    @Override
    public void openBook(Book book)
    {
        openBookWithCallback(book, null);
    }

    @Override
    public void openBookWithCover(Book bookObj, Tile cfiObject, PicView picView)
    {
        // Each failed check below calls runOnReady(null), which closes any open book and finishes
        // the activity, then shows why when there is a message for it.
        if (!ReaderEnvironment.getInstance().isExternalStorageMounted())
        {
            runOnReady(null);

            showMessage(getString2(R.string.general__shared__sd_card_unmounted));

            return;
        }

        if (bookObj == null)
        {
            runOnReady(null);

            return;
        }

        if (!bookObj.isValid())
        {
            runOnReady(null);

            showMessage(getString2(R.string.general__shared__invaild_book));

            return;
        }

        File file = new File(bookObj.getPath());

        // Serial-licensed books are exempt from the empty-file check; for every other license a
        // zero-length file counts as empty.
        if ((bookObj.getLicenseType() != LicenseType.SERIAL) && 
            (file.length() == 0L))
        {
            runOnReady(null);

            showMessage(getString2(R.string.empty_books));

            return;
        }

        // Reopening the book already shown keeps its page and only moves it to the new target when
        // one is given.
        if (getCurrentBook() == bookObj)
        {
            if (cfiObject != null) {
                this.currentPage.getControl().setInitialTarget(cfiObject);
            }
            return;
        }

        this.picView = picView;
        // The shelf manager is told to close this book before a new reading page is built for it.
        BookshelfManager.getInstance().closeBook(bookObj);

        assert this.currentPage == null;
        // EPUB and TXT both use the same controller; any other format closes the frame with an
        // unknown-format message.
        switch (bookObj.getFileFormat())
        {
        case EPUB:
            this.currentPage = 
                new ReadingController3(getContext2(), bookObj, cfiObject);

            break;
        case TXT:
            this.currentPage = 
                new ReadingController3(getContext2(), bookObj, cfiObject);

            break;
        default:
            assert false;

            runOnReady(null);

            showMessage(
                getString2(R.string.general__shared__unkown_book_format));

            return;
        }

        // The page is registered as a child before its view is attached, and the enter transition
        // runs only after both.
        addChild(this.currentPage);

        this.mainFrameView.addView(this.currentPage.getContentView());

        assert this.currentPage != null;

        runEnterTransition();
    }

    public void openBookWithCallback(Book book, Tile cfi)
    {
        openBookWithCover(book, cfi, null);
    }

    @Override
    public void runOnReady(Runnable action)
    {
        // Saves the document, then tears the page down in the close callback. finish() runs right
        // away and does not wait for that callback.
        if (this.currentPage != null)
        {
            this.currentPage.commitDocument();

            this.currentPage.close(new Runnable()
            {
                @Override
                public void run()
                {
                    // Here the page leaves the stack before release, and the field is cleared
                    // last.
                    ReaderFrame.this.detachFromStack(ReaderFrame.this.currentPage);

                    ReaderFrame.this.currentPage.release();

                    ReaderFrame.this.mainFrameView.removeView(ReaderFrame.this.currentPage.getContentView());

                    ReaderFrame.this.removeChild(ReaderFrame.this.currentPage);

                    ReaderFrame.this.currentPage = null;
                }
            });
        }
        getActivity().finish();
    }

    @Override
    protected void onActivated(boolean generate)
    {
        // Loading runs only when generate is true, and only after three waits in turn: layout of
        // the content view, the frame being active, and the app being ready.
        if (generate)
            DensityUtil.runAfterLayout(getContentView(), new Runnable()
            {
                @Override
                public void run() {
                    ReaderFrame.this.runWhenActive(new Runnable() {
                        @Override
                        public void run() {
                            ReaderApp.getInstance3().runWhenReady(new Runnable() {
                                @Override
                                public void run() {
                                    ReaderFrame.this.loadBookFromIntent();
                                }
                            });
                        }
                    });
                }
            });
    }

    private void clearSystemUiListener()
    {
        // The system UI listener API exists from API 14, hence the version guard.
        if (Build.VERSION.SDK_INT >= 14)
        {
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }
    }

    @Override
    protected boolean onBackRequested()
    {
        // Same teardown as runOnReady without finishing the activity; back from a book shows the
        // shelf (back is taken), back from the shelf leaves the reader.
        if (this.currentPage != null)
        {
            this.currentPage.commitDocument();

            this.currentPage.close(new Runnable()
            {
                @Override
                public void run()
                {
                    ReaderFrame.this.currentPage.release();

                    ReaderFrame.this.mainFrameView.removeView(ReaderFrame.this.currentPage.getContentView());

                    ReaderFrame.this.detachFromStack(ReaderFrame.this.currentPage);

                    ReaderFrame.this.removeChild(ReaderFrame.this.currentPage);

                    ReaderFrame.this.currentPage = null;

                    // The shelf is shown only after the page is fully removed and the field
                    // cleared.
                    ReaderFrame.this.showBookshelf();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected boolean dismissPage(PageNode node)
    {
        // The shelf is not a stacked page, so dismissing it removes its view and child directly;
        // other nodes go to the base class.
        if (node == this.bookshelfView)
        {
            this.mainFrameView.removeView(this.bookshelfView.getContentView());

            removeChild(this.bookshelfView);

            this.bookshelfView = null;

            return true;
        }

        return super.dismissPage(node);
    }

    @Override
    protected void onDetach()
    {
        // Undoes the registration made in the constructor.
        getContext2().removeComponent(this);
        clearSystemUiListener();
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus)
    {
        // Regaining focus reapplies the wanted bar state, since the window flags can change while
        // focus is away.
        this.windowFocused = hasFocus;
        if (this.windowFocused)
            if (this.barsShown)
                applyWindowedFlags();
            else
                applyFullscreenFlags();
    }

    private void applyWindowedFlags()
    {
        // Both modes first clear the same mask, 3840 (0xF00). Each mode's added flags below 0x1000
        // fall inside it (1280 is 0x500, and 67840 is 0x10900, whose low part is 0x900), so a
        // switch starts from a known state.
        getActivity().getWindow().clearFlags(3840);

        getActivity().getWindow().addFlags(67840);

        // Kindle Fire needs its decor padding reset when the system bars come back
        if (Build.MODEL.equalsIgnoreCase("Kindle Fire"))
        {
            getActivity().getWindow().getDecorView().setPadding(0, 0, 0, 0);
        }

        if (Build.VERSION.SDK_INT >= 14)
            if (Build.VERSION.SDK_INT < 19) {
                int v =
                    getActivity().getWindow().getDecorView().getSystemUiVisibility();
                // Below API 19 only the lowest bit is toggled; applyFullscreenFlags sets it again.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(v & 0xFFFFFFFE);
            }
            else
            {
                // From API 19 the mask 0xFFFFE8F9 is the complement of 0x1706, which is the OR of
                // the six values applyFullscreenFlags sets. So it clears exactly those bits and
                // keeps the rest.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    getActivity().getWindow().getDecorView().getSystemUiVisibility() & 0xFFFFE8F9);
            }
    }

    private void applyFullscreenFlags()
    {
        getActivity().getWindow().clearFlags(3840);

        getActivity().getWindow().addFlags(1280);

        // Kindle Fire keeps room at the bottom for its soft keys
        if (Build.MODEL.equalsIgnoreCase("Kindle Fire"))
        {
            // On that one model the window gets one more flag, and 20 px of bottom padding is
            // added; applyWindowedFlags resets the padding to zero.
            getActivity().getWindow().addFlags(512);

            getActivity().getWindow().getDecorView().setPadding(0, 0, 0, 20);
        }

        if (Build.VERSION.SDK_INT >= 14)
            if (Build.VERSION.SDK_INT < 19) {
                int v =
                    getActivity().getWindow().getDecorView().getSystemUiVisibility();
                // Below API 19 only the lowest visibility bit is set.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(v | 0x1);
            }
            else
            {
                // 0x400 | 0x200 | 0x100 | 0x4 | 0x2 | 4096 equals 0x1706, the value cleared again
                // in applyWindowedFlags.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    getActivity().getWindow().getDecorView().getSystemUiVisibility() | 0x400 | 0x200 | 0x100 |

                    0x4 |

                    0x2 |

                    4096);
            }
    }

    private final void loadBookFromIntent()
    {
        Intent intent = getActivity().getIntent();

        String fileName = intent.getStringExtra("bookPath");

        intent.getBooleanExtra("iszip", true);

        // Started without a book, the reader shows its shelf; a path to a file that does not exist
        // shows a message and goes back.
        if ((fileName == null) || (fileName.isEmpty()))
        {
            showBookshelf();
            return;
        }

        if (!new File(fileName).exists()) {
            showMessage(
                getString2(R.string.general__shared__invaild_book));

            triggerBack();
            return;
        }

        // The imported book goes to openBook, whose checks handle a null or invalid result by
        // closing the frame.
        Book book = BookshelfManager.getInstance().importBook(fileName);
        openBook(book);
    }

    // The shelf's view goes under every book page (index 0), so a book opened later draws above it.
    private void showBookshelf()
    {
        // The shelf is built and attached only once; later calls just bring it to the front.
        if (this.bookshelfView == null)
        {
            this.bookshelfView = new BookshelfHostPage(getContext2());
            addChild(this.bookshelfView);
            this.mainFrameView.addView(this.bookshelfView.getContentView(), 0);
        }
        bringToFront(this.bookshelfView);
    }

    private final void runEnterTransition()
    {
        // Queues one step that brings the new page to the front and reports completion only after
        // the page's view has been laid out. No follow-up action is given.
        enqueueStep(new PendingStep()
        {
            @Override
            public void run2(final Runnable next) {
                ReaderFrame.this.bringToFront(ReaderFrame.this.currentPage);

                DensityUtil.runAfterLayout(ReaderFrame.this.currentPage.getContentView(), new Runnable()
                {
                    @Override
                    public void run() {
                        if (next != null)
                            next.run();
                    }
                });
            }
        }
        , null);
    }

    // Runs steps one at a time; a step queued while another is active waits in pendingSteps.
    private final void enqueueStep(final PendingStep step, final Runnable onDone)
    {
        assert step != null;
        // Wrapper that marks itself active, then runs the step with a completion callback.
        Runnable t = new Runnable() {
            @Override
            public void run() {
                assert ReaderFrame.this.activeStep == null;
                ReaderFrame.this.activeStep = this;
                final Runnable self = this;
                step.run2(new Runnable()
                {
                    @Override
                    public void run() {
                        // When the step calls next, the active slot is cleared, onDone runs, and
                        // then the oldest waiting step starts, but only if onDone did not already
                        // start one. Example: B and C are queued while A runs; A's completion
                        // starts B, and B's completion starts C.
                        assert ReaderFrame.this.activeStep == self;
                        ReaderFrame.this.activeStep = null;
                        if (onDone != null) {
                            onDone.run();
                        }
                        if ((ReaderFrame.this.activeStep == null) && (ReaderFrame.this.pendingSteps.size() > 0)) {
                            Runnable otherStep = (Runnable)ReaderFrame.this.pendingSteps.getFirst();
                            ReaderFrame.this.pendingSteps.removeFirst();
                            otherStep.run();
                        }
                    }
                });
            }
        };
        // With nothing active, the step starts at once on the caller's thread; otherwise it waits
        // its turn.
        if (this.activeStep == null) {
            this.activeStep = t;
            this.activeStep.run();
        } else {
            this.pendingSteps.add(t);
        }
    }

    private final ReaderHostPage getCurrentPage() {
        // Returns the open book's page typed as a host page, or null when no book is open.
        return this.currentPage != null ? this.currentPage : null;
    }

    private final ManagedActivity getManagedActivity()
    {
        // Assumes the hosting activity is a ManagedActivity; any other activity fails the cast.
        return (ManagedActivity)getActivity();
    }

    private class PageMetricsProvider
        implements Indexed
    {
        private PageMetricsProvider()
        {
        }

        @Override
        public int getIndex()
        {
            // The value is the pixel size of 60 dp, as DensityUtil.dip2px computes it for this
            // context.
            return DensityUtil.dip2px(ReaderFrame.this.getContext2(), 60.0F);
        }
    }

    private static abstract interface PendingStep
    {
        /**
         * The step must call next exactly once when done; if it never does, activeStep stays set
         * and every later step waits forever.
         */
        public abstract void run2(Runnable next);
    }
}
