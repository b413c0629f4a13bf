/*
 * Shows two ChapterPage children side by side as one drawable spread. Its bounds are split at the
 * horizontal centre, and drawing, hit tests and lookups are routed to the half that owns them. The
 * constructor starts an asynchronous load of the span. Its onOpen callback builds both children,
 * sets ready and releases any thread blocked in awaitReady; then, on the main thread, it attaches
 * the shared callback so that child invalidations redraw the spread. Counts from the two children
 * are summed, and index lookups send an index below a left-child count to the left child, or
 * subtract that count and ask the right child, shifting returned rectangles by that child's half.
 * Accessors guarded by isTruncated go through awaitReady and can block the caller until the
 * children exist, while those guarded by isPageLoaded return an empty value at once.
 */
package com.syteria.reader.domain.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzStream;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.kernel.epublib.QzeExercise;
import com.syteria.kernel.epublib.QzeMultiCallout;
import com.syteria.reader.domain.book.AudioHitArea;
import com.syteria.reader.domain.book.BitmapItem;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Column;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.GifPage;
import com.syteria.reader.domain.book.ParagraphModel;
import com.syteria.reader.domain.book.ImageItem;
import com.syteria.reader.domain.book.ModelSource;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageDrawableListener;
import com.syteria.reader.domain.book.PageGroup;
import com.syteria.reader.domain.book.PageLayout;
import com.syteria.reader.domain.book.RegionModel;
import com.syteria.reader.domain.book.Section;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.TileCache;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.TocNavigator;
import com.syteria.reader.ui.general.UiUtils;
import com.syteria.reader.ui.reading.paraaudios.ParaAudiosInfo;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class SpreadPage extends AbstractTocSource {
    /**
     * Outer listener, which may be null. It is told about this spread, with a null document
     * argument, once both children have reported opening, and again once both have reported
     * closing.
     */
    private final PageDrawableListener listener;

    /**
     * The page showing the first part of the spread.
     */
    private ChapterPage leftPage = null;

    /**
     * The page showing the second part of the spread.
     */
    private ChapterPage rightPage = null;

    /**
     * The page laid out in the left half of the bounds.
     */
    private ChapterPage startPage = null;

    /**
     * The page laid out in the right half of the bounds.
     */
    private ChapterPage endPage = null;

    /**
     * Left half of the bounds.
     */
    private Rect leftBounds = new Rect();

    /**
     * Right half of the bounds.
     */
    private Rect rightBounds = new Rect();

    /**
     * The document.
     */
    private final LayoutTask document;

    /**
     * The range of the spread.
     */
    private final ChapterSpan pageSequence;

    /**
     * The navigator.
     */
    private final TocNavigator flow;

    /**
     * The page style.
     */
    private final BookSettings pageStyle;

    /**
     * The layout cache.
     */
    private final TileCache layoutCache;

    /**
     * The task of creating the child pages.
     */
    private TocAction loadTask = null;

    /**
     * The variable for the page ready state.
     */
    private volatile boolean ready = false;

    /**
     * Released once the child pages are created.
     */
    private CountDownLatch readyLatch = null;

    /**
     * Shared by both halves for the placeholder text. Its colour and text size are set again on
     * each draw, so values from an earlier frame do not carry over.
     */
    private Paint paint = new Paint();

    /**
     * Stays false until the first runnable posted by onDrawContent runs. While it is false, an
     * unloaded half shows only the background and no placeholder text.
     */
    private boolean redrawPending = false;

    /**
     * The Drawable callback proxy.
     */
    private final Drawable.Callback callback = new Drawable.Callback()
    {
        @Override
        public void invalidateDrawable(Drawable page)
        {
            // A child that invalidates itself triggers a redraw of the whole spread. Children
            // receive this callback only in onOpen's deferred step, and only when the load was not
            // cancelled.
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable page, Runnable task, long delay)
        {
            // ??? NO SUPPORT ???
        }

        @Override
        public void unscheduleDrawable(Drawable page, Runnable task)
        {
            // ??? NO SUPPORT ???
        }
    };

    public SpreadPage(LayoutTask document, ChapterSpan pageSequence, TocNavigator flow, BookSettings pageStyle,
            TileCache layoutCache, PageDrawableListener listener)
    {
        // These checks run only when assertions are enabled. The short-circuit on
        // assertionsDisabled skips evaluating the condition, so with assertions off a null
        // document or style is not rejected here.
        if (!(assertionsDisabled || (document != null && pageStyle != null))) throw new AssertionError();
        if (!(assertionsDisabled || (pageSequence != null && pageSequence.isValid()))) throw new AssertionError();
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        this.document = document;
        // The stored span is a new ChapterSpan built from the argument. That stored span, not the
        // argument, is what loadAsync receives and what the children are later split from.
        this.pageSequence = new ChapterSpan(document, pageSequence, 0L);
        this.flow = flow;
        this.pageStyle = pageStyle;
        this.layoutCache = layoutCache;
        this.listener = listener;
        // onOpen posts its UI work to the main thread instead of doing it inline, so it does not
        // depend on which thread the load task calls it on. onExpand and onCollapse are ignored.
        loadTask = document.loadAsync(this.pageSequence, new TocCallback()
        {
            @Override
            public void onOpen(TocAction task)
            {
                // This local listener shadows the field and is given to both children. It forwards
                // to the outer listener only when both flags of a kind are set. The flags are
                // never cleared, so once both are set, every later open or close event from either
                // child fires again.
                PageDrawableListener listener = new PageDrawableListener()
                {
                    private boolean leftOpened = false;
                    private boolean rightOpened = false;
                    private boolean leftClosed = false;
                    private boolean rightClosed = false;
                    private boolean extra = false;

                    @Override
                    public void onPageOpened(com.syteria.reader.domain.book.Document book, PageDrawable page)
                    {
                        // Identity comparison against the child fields. An event from any other
                        // page sets no flag.
                        if (page == leftPage)
                        {
                            leftOpened = true;
                        }
                        else if (page == rightPage)
                        {
                            rightOpened = true;
                        }

                        if (leftOpened && rightOpened)
                        {
                            if (SpreadPage.this.listener != null)
                            {
                                // The spread reports itself as the page and passes null as the
                                // document.
                                SpreadPage.this.listener.onPageOpened(null, SpreadPage.this);
                            }
                        }
                    }

                    @Override
                    public void onPageClosed(com.syteria.reader.domain.book.Document book, PageDrawable page)
                    {
                        if (page == leftPage)
                        {
                            leftClosed = true;
                        }
                        else if (page == rightPage)
                        {
                            rightClosed = true;
                        }

                        if (leftClosed && rightClosed)
                        {
                            if (SpreadPage.this.listener != null)
                            {
                                SpreadPage.this.listener.onPageClosed(null, SpreadPage.this);
                            }
                        }
                    }
                };

                // Each child gets its own copy of the spread's style. The copies differ only in
                // the side flags and enabled2; fullWidth is false for both.
                BookSettings leftTheme = new BookSettings(SpreadPage.this.pageStyle);
                leftTheme.leftSide = true;
                leftTheme.rightSide = false;
                leftTheme.enabled2 = false;
                leftTheme.fullWidth = false;

                BookSettings rightTheme = new BookSettings(SpreadPage.this.pageStyle);
                rightTheme.leftSide = false;
                rightTheme.rightSide = true;
                rightTheme.enabled2 = true;
                rightTheme.fullWidth = false;

                // With writing mode 1, the second part becomes startPage (drawn in the left half)
                // with the left theme, and the first part becomes endPage (drawn in the right
                // half) with the right theme. Otherwise the first part goes to the left half and
                // the second part to the right half. In both cases leftPage always holds the first
                // part.
                if (SpreadPage.this.document.getBook().getWritingMode() == 1)
                {
                    rightPage = startPage = new ChapterPage(SpreadPage.this.document,
                            SpreadPage.this.pageSequence.getSecond(), SpreadPage.this.flow, leftTheme,
                            SpreadPage.this.layoutCache, listener);
                    leftPage = endPage = new ChapterPage(SpreadPage.this.document,
                            SpreadPage.this.pageSequence.getFirst(), SpreadPage.this.flow, rightTheme,
                            SpreadPage.this.layoutCache, listener);
                }
                else
                {
                    rightPage = endPage = new ChapterPage(SpreadPage.this.document,
                            SpreadPage.this.pageSequence.getSecond(), SpreadPage.this.flow, rightTheme,
                            SpreadPage.this.layoutCache, listener);
                    leftPage = startPage = new ChapterPage(SpreadPage.this.document,
                            SpreadPage.this.pageSequence.getFirst(), SpreadPage.this.flow, leftTheme,
                            SpreadPage.this.layoutCache, listener);
                }

                // ready is set before taking the lock. If awaitReady's synchronized block runs
                // first, it sees false and creates the latch, and this block then finds the latch
                // and counts it down. If this block runs first, ready is already true when the
                // waiter checks it, so no wait is lost either way.
                ready = true;
                synchronized (SpreadPage.this)
                {
                    if (readyLatch != null)
                    {
                        readyLatch.countDown();
                    }
                }

                // Changes the callback and invalidate the rendering frame.
                postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If reflow cancelled the load after the children were built but before
                        // this runnable ran, the children are reflowed here. They are then never
                        // given the callback, and the spread is not invalidated from this path.
                        if (loadTask.isCancelled())
                        {
                            leftPage.reflow();
                            rightPage.reflow();
                        }
                        else
                        {
                            leftPage.setCallback(callback);
                            rightPage.setCallback(callback);

                            invalidateSelf();
                        }
                    }
                });
            }

            @Override
            public void onExpand(TocAction task)
            {
            }

            @Override
            public void onCollapse(TocAction task)
            {
            }
        });
    }

    /**
     * Returns the child holding the first part of the span. Under writing mode 1 this child is
     * drawn in the right half.
     */
    public ChapterPage getLeftPage()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        return leftPage;
    }

    public ChapterPage getRightPage()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        return rightPage;
    }

    /**
     * Does not block. It becomes true once onOpen has assigned all four child fields.
     */
    public boolean isReady()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        return ready;
    }

    /**
     * Blocks the caller until onOpen has created the children. Once the load task is cancelled
     * (isLoadCancelled), it returns false without waiting. An interrupt ends the wait silently, and
     * the current ready value is returned, which may still be false.
     */
    public boolean awaitReady()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (isLoadCancelled())
        {
            return false;
        }

        // Fast path without the lock. This is valid because ready is volatile and only ever goes
        // from false to true.
        if (ready)
        {
            return true;
        }

        synchronized (this)
        {
            if (ready)
            {
                return true;
            }

            // Only the first waiter creates the latch. Later waiters share it, and its count of
            // one means the single countDown in onOpen releases them all.
            if (readyLatch == null)
            {
                readyLatch = new CountDownLatch(1);
            }
        }

        try
        {
            // The wait happens outside the lock so that onOpen can enter its synchronized block
            // and count down. Waiting while holding the lock would keep onOpen out, and neither
            // thread could proceed.
            readyLatch.await();
        }
        catch (InterruptedException ex)
        {
            // Do nothing.
        }

        return ready;
    }

    @Override
    public long getLayoutVersion()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        // -1 is reached only with assertions off, because otherwise the assertion above already
        // fails when the children are not loaded.
        if (!isPageLoaded())
        {
            return -1;
        }

        // The version comes from the left child alone. A layout change limited to the right child
        // is not reflected here.
        return leftPage.getLayoutVersion();
    }

    @Override
    public boolean isLayoutReady()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return false;
        }

        // True as soon as either child's layout is ready, not only when both are.
        return (leftPage.isLayoutReady() || rightPage.isLayoutReady());
    }

    @Override
    public BookRange getRenderer()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        return pageSequence;
    }

    @Override
    public Segment getCurrentPosition()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        // isTruncated can block until the children exist. When it is false the result is an empty
        // pair; otherwise the pair runs from the first part's start to the second part's end,
        // covering the whole spread.
        return !isTruncated() ? new PositionPair() :
                new PositionPair(pageSequence.getFirstStart(), pageSequence.getSecondEnd());
    }

    @Override
    public com.syteria.reader.domain.book.PageMetrics getTheme()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        // Metrics come from the shared document, not from either child.
        return document.getPageMetrics();
    }

    @Override
    public StyleConfig getPageStyle()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        return pageStyle;
    }

    @Override
    public void setHighlighted(StyleConfig style, boolean notify)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        // Nothing happens, not even an invalidation, unless both children are truncated. The check
        // may block in awaitReady.
        if (!isTruncated())
        {
            return;
        }

        if (notify)
        {
            // The spread invalidates once, before the children are updated. The children are
            // called with notify false so that they do not each invalidate as well.
            invalidateSelf();
        }

        // The cast requires the style to be a BookSettings; any other StyleConfig throws
        // ClassCastException.
        BookSettings highlightsAll = (BookSettings) style;

        BookSettings highlightsLeft = new BookSettings(highlightsAll);
        // Side flags and enabled2 are copied from each child's current style, so the new style
        // cannot move a child to the other side.
        highlightsLeft.leftSide = leftPage.getPageStyle().leftSide;
        highlightsLeft.rightSide = leftPage.getPageStyle().rightSide;
        highlightsLeft.enabled2 = ((BookSettings) leftPage.getPageStyle()).enabled2;

        BookSettings highlightsRight = new BookSettings(highlightsAll);
        highlightsRight.leftSide = rightPage.getPageStyle().leftSide;
        highlightsRight.rightSide = rightPage.getPageStyle().rightSide;
        highlightsRight.enabled2 = ((BookSettings) rightPage.getPageStyle()).enabled2;

        leftPage.setHighlighted(highlightsLeft, false);
        rightPage.setHighlighted(highlightsRight, false);
    }

    /**
     * Returns the total number of virtual pages.
     *
     * @return the total number of virtual pages.
     */
    @Override
    public int getTotalPages()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        // Simple sum: a left child with 3 pages and a right child with 4 gives 7. Lookups below
        // split a global index against the same kind of left-child count.
        return leftPage.getTotalPages() + rightPage.getTotalPages();
    }

    @Override
    public int getStartOffset()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        // Sum of both children's offsets, using the same loaded-state guard as the counts.
        return leftPage.getStartOffset() + rightPage.getStartOffset();
    }

    /**
     * Returns the total number of paragraphs.
     *
     * @return total number of paragraphs
     */
    @Override
    public int getParagraphCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getParagraphCount() + rightPage.getParagraphCount();
    }

    /**
     * Returns the total number of sentences.
     *
     * @return total number of sentences
     */
    @Override
    public int getSentenceCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getSentenceCount() + rightPage.getSentenceCount();
    }

    /**
     * Returns the total number of sections.
     *
     * @return total number of sections
     */
    @Override
    public int getSectionCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getSectionCount() + rightPage.getSectionCount();
    }

    /**
     * Returns the virtual page height in pixel.
     *
     * @return the virtual page height in pixel
     */
    @Override
    public int getPageHeightPx()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getPageHeightPx() + rightPage.getPageHeightPx();
    }

    /**
     * Returns the total number of rows on the page.
     *
     * @return total number of rows on the page
     */
    @Override
    public int getRowCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getRowCount() + rightPage.getRowCount();
    }

    /**
     * Returns the total number of words on the page.
     *
     * @return total number of words on the page
     */
    @Override
    public int getWordCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getWordCount() + rightPage.getWordCount();
    }

    /**
     * Returns the viewport of the page.
     *
     * @return viewport of the page
     */
    @Override
    public Rect getViewport()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return new Rect(0, 0, 0, 0);
        }

        PositionRange l = getLeftLayout();
        PositionRange r = getRightLayout();

        // With both layouts non-empty, the result is the left child's bounds. With the right
        // layout empty, it is an empty rect. With only the left layout empty, it is the right
        // child's bounds.
        return !l.isEmpty() && !r.isEmpty() ? getLeftBounds() :
                   r.isEmpty() ? new Rect(0, 0, 0, 0) : getRightBounds();
    }

    @Override
    public int getColorCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return 0;
        }

        return leftPage.getColorCount() + rightPage.getColorCount();
    }

    /**
     * Returns whether this page is ready and both child pages are truncated.
     *
     * @return true if both child pages are truncated, false otherwise
     */
    @Override
    public boolean isTruncated()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!awaitReady())
        {
            return false;
        }

        if (!leftPage.isTruncated())
        {
            return false;
        }

        if (!rightPage.isTruncated())
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isLoadCancelled()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        return loadTask.isCancelled();
    }

    @Override
    public boolean isPageLoaded()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (loadTask.isCancelled())
        {
            return false;
        }

        if (!isReady())
        {
            return false;
        }

        return leftPage.isPageLoaded() && rightPage.isPageLoaded();
    }

    /**
     * Cancelling the load makes isPageLoaded() false and isLoadCancelled() true at once. Children
     * that already exist are reflowed here. If onOpen still runs afterwards, its deferred step
     * reflows them instead of attaching the callback.
     */
    @Override
    public void reflow()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        // The task is cancelled before the ready check. Together with the cancel check in onOpen's
        // deferred step, the children get reflowed whichever of the two runs first.
        loadTask.cancel();

        if (isReady())
        {
            leftPage.reflow();
            rightPage.reflow();
        }
    }

    @Override
    public void clearCache()
    {
        // Unlike most methods here there is no attached assertion. Caches are cleared only once
        // both children exist.
        if (isReady())
        {
            leftPage.clearCache();
            rightPage.clearCache();
        }
    }

    /**
     * Returns the hit target when given the page location in pixel.
     *
     * @param location location
     * @return hit target
     */
    @Override
    public ParagraphModel getHitTarget(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return null;
        }

        // The side is chosen with the child-mapped bounds, so under writing mode 1 a point in the
        // right half reaches the left child. The point is made child-local by subtracting that
        // half's top-left: with bounds 0..1000 and the default mode, (700, 40) goes to the right
        // child as (200, 40).
        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            return leftPage.getHitTarget(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);

            return rightPage.getHitTarget(globalLocation);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the position of the text between the specified locations.
     *
     * @return the position of the text between the specified locations
     */
    @Override
    public Segment getPositionBetween(Point location, Point destination)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return new PositionPair(new BookPosition(0L, 0L, 0L), new BookPosition(0L, 0L, 0L));
        }

        // Unlike the hit tests, this method decides by the raw screen halves and uses startPage
        // and endPage, so the side does not depend on the writing mode. A destination outside both
        // halves is still converted relative to the location's half.
        if (inLeftContent(location) && !inRightContent(destination))
        {
            Point globalLocation = toContentLeft(location);
            Point globalDestination = toContentLeft(destination);

            return startPage.getPositionBetween(globalLocation, globalDestination);
        }
        else if (inRightContent(location) && !inLeftContent(destination))
        {
            Point globalLocation = toContentRight(location);
            Point globalDestination = toContentRight(destination);

            return endPage.getPositionBetween(globalLocation, globalDestination);
        }
        else if (inLeftContent(location) && inRightContent(destination))
        {
            Point globalLeftLocation = toContentLeft(location);
            // The left segment ends at the bottom-right corner of the start page's content bounds,
            // and the right segment starts at the top-left corner of the end page's content
            // bounds. Both corners are in child coordinates, like the converted points.
            Point globalLeftDestination = new Point(startPage.getTheme().getContentBounds().right,
                    startPage.getTheme().getContentBounds().bottom);
            Point globalRightLocation = new Point(endPage.getTheme().getContentBounds().left,
                    endPage.getTheme().getContentBounds().top);
            Point globalRightDestination = toContentRight(destination);

            PositionPair leftPositionPair = (PositionPair) startPage.getPositionBetween(globalLeftLocation, globalLeftDestination);
            PositionPair rightPositionPair = (PositionPair) endPage.getPositionBetween(globalRightLocation, globalRightDestination);
            if (!(assertionsDisabled || (leftPositionPair != null && rightPositionPair != null))) throw new AssertionError();

            // The two child ranges are merged into one pair that spans from inside the left half
            // into the right half.
            return PositionPair.union(leftPositionPair, rightPositionPair);
        }
        else if (inRightContent(location) && inLeftContent(destination))
        {
            // For a drag that runs from right to left, the destination starts the left segment and
            // the location ends the right segment, so the left segment always comes first.
            Point globalLeftLocation = toContentLeft(destination);
            Point globalLeftDestination = new Point(startPage.getTheme().getContentBounds().right,
                    startPage.getTheme().getContentBounds().bottom);
            Point globalRightLocation = new Point(endPage.getTheme().getContentBounds().left,
                    endPage.getTheme().getContentBounds().top);
            Point globalRightDestination = toContentRight(location);

            PositionPair leftPositionPair = (PositionPair) startPage.getPositionBetween(globalLeftLocation, globalLeftDestination);
            PositionPair rightPositionPair = (PositionPair) endPage.getPositionBetween(globalRightLocation, globalRightDestination);
            if (!(assertionsDisabled || (leftPositionPair != null && rightPositionPair != null))) throw new AssertionError();

            return PositionPair.union(leftPositionPair, rightPositionPair);
        }
        else
        {
            // Both points lie outside the two halves, so the result is a zero pair, the same as
            // when the children are not loaded.
            return new PositionPair(new BookPosition(0L, 0L, 0L), new BookPosition(0L, 0L, 0L));
        }
    }

    /**
     * Returns the position of the text at the specified location.
     *
     * @param location location
     * @return the position of the text at the specified location
     */
    @Override
    public Segment getSpanAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return new PositionPair(new BookPosition(0L, 0L, 0L), new BookPosition(0L, 0L, 0L));
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            // The child is given child-local coordinates, and its result is returned without any
            // further mapping.
            return leftPage.getSpanAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);

            return rightPage.getSpanAt(globalLocation);
        }
        else
        {
            return new PositionPair(new BookPosition(0L, 0L, 0L), new BookPosition(0L, 0L, 0L));
        }
    }

    /**
     * Returns the index of virtual page when given the page location in pixel.
     *
     * @param location location
     * @return the index of virtual page
     */
    @Override
    public int getPageIndexAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            return leftPage.getPageIndexAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getPageIndexAt(globalLocation);

            // A right-child index is shifted past the left child's pages: with 5 left pages, a
            // right index of 2 becomes 7. A negative result stays -1 rather than being shifted.
            return index >= 0 ? index + leftPage.getTotalPages() : -1;
        }
        else
        {
            return -1;
        }
    }

    @Override
    public int getOffsetAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);
            return leftPage.getOffsetAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getOffsetAt(globalLocation);

            // Shifted by the left child's total pages, as in getPageIndexAt. A negative child
            // result stays -1.
            return index >= 0 ? index + leftPage.getTotalPages() : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns the index of the row when given the page location in pixel.
     *
     * @param location location
     * @return index of the row
     */
    @Override
    public int getLineIndexAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            return leftPage.getLineIndexAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getLineIndexAt(globalLocation);

            return index >= 0 ? index + leftPage.getStartOffset() : -1;
        }
        else
        {
            return -1;
        }
    }

    @Override
    public int getCharIndexAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);
            return leftPage.getCharIndexAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getCharIndexAt(globalLocation);

            return index >= 0 ? index + leftPage.getNoteCount() : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns the pixel offset of the row when given the page location in pixel.
     *
     * @param location location
     * @return pixel offset of the row
     */
    @Override
    public int getWordIndexAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            return leftPage.getWordIndexAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getWordIndexAt(globalLocation);

            return index >= 0 ? index + leftPage.getParagraphCount() : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns the font size index when given the page location in pixel.
     *
     * @param location location
     * @return the font size index
     */
    @Override
    public int getFontSizeAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            return leftPage.getFontSizeAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getFontSizeAt(globalLocation);

            return index >= 0 ? index + leftPage.getPageHeightPx() : -1;
        }
        else
        {
            return -1;
        }
    }

    @Override
    public int getAnchorAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);
            return leftPage.getAnchorAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);
            int index = rightPage.getAnchorAt(globalLocation);

            return index >= 0 ? index + leftPage.getSectionCount() : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns the index of the span containing the specified position.
     *
     * @param location location
     * @return index of the span, or -1 if none
     */
    @Override
    public int getPageIndexOf(Segment location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return -1;
        }

        // The left child is searched first. The right child is asked only when the left one
        // returns a negative index.
        int index = leftPage.getPageIndexOf(location);
        if (index >= 0)
        {
            return index;
        }

        index = rightPage.getPageIndexOf(location);
        return index >= 0 ? index + leftPage.getSectionCount() : -1;
    }

    @Override
    public Bitmap getSnapshotAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return null;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            return leftPage.getSnapshotAt(globalLocation);
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);

            return rightPage.getSnapshotAt(globalLocation);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the page location in pixel.
     *
     * @return the page location in pixel
     */
    @Override
    public Point getPointOf(Segment location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        PositionRange l = getLeftLayout();
        PositionRange r = getRightLayout();

        if (l.contains(location))
        {
            // The child's point is moved into spread coordinates by adding the top-left of that
            // child's half.
            return toScreenFromLeft(leftPage.getPointOf(location));
        }
        else if (r.contains(location))
        {
            return toScreenFromRight(rightPage.getPointOf(location));
        }
        else
        {
            return new Point();
        }
    }

    /**
     * Returns the page location in pixel.
     *
     * @return the page location in pixel
     */
    @Override
    public Point getPixelOf(Segment location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();

        PositionRange l = getLeftLayout();
        PositionRange r = getRightLayout();

        // The right layout is tested first here, so a position that both layouts contain is mapped
        // through the right child.
        if (r.contains(location))
        {
            return toScreenFromRight(rightPage.getPixelOf(location));
        }
        else if (l.contains(location))
        {
            return toScreenFromLeft(leftPage.getPixelOf(location));
        }
        else
        {
            return new Point();
        }
    }

    /**
     * Maps the rect from snapshot coordinate to page coordinate.
     *
     * @return the rect in page coordinate
     */
    @Override
    public Rect mapRectToPage(Rect rect)
    {
        if (!(assertionsDisabled)) throw new AssertionError();
        return null;
    }

    /**
     * Maps the rect from page coordinate to snapshot coordinate.
     *
     * @return the rect in snapshot coordinate
     */
    @Override
    public Rect mapRectFromPage(Rect rect)
    {
        if (!(assertionsDisabled)) throw new AssertionError();
        return null;
    }

    @Override
    public ImageItem getLinkAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The split uses the left child's total pages: with 4 left pages, index 6 becomes index 2
        // on the right child.
        return index < leftPage.getTotalPages() ? leftPage.getLinkAt(index) :
                rightPage.getLinkAt(index - leftPage.getTotalPages());
    }

    @Override
    public BitmapItem getImageAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getStartOffset() ? leftPage.getImageAt(index) :
                rightPage.getImageAt(index - leftPage.getStartOffset());
    }

    @Override
    public RegionModel getNoteAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getNoteCount() ? leftPage.getNoteAt(index) :
                rightPage.getNoteAt(index - leftPage.getNoteCount());
    }

    @Override
    public QzVideoInfo getVideoInfo(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getParagraphCount() ? leftPage.getVideoInfo(index) :
                rightPage.getVideoInfo(index - leftPage.getParagraphCount());
    }

    @Override
    public ParaAudiosInfo getParaAudioAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getSentenceCount() ? leftPage.getParaAudioAt(index) :
                rightPage.getParaAudioAt(index - leftPage.getSentenceCount());
    }

    @Override
    public Rect getRectForIndex(int index, int textIndex)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        // index picks the paragraph audio entry across both children, split by the left child's
        // sentence count. textIndex then picks an item within that entry.
        if (index < leftPage.getSentenceCount())
        {
            ParaAudiosInfo paraInf = leftPage.getParaAudioAt(index);
            // The highlight rect is copied before shifting, so the offset is applied to a new Rect
            // and not to the object the child returned.
            Rect boundInPara = new Rect(paraInf.items.get(textIndex).getHighlightRect());
            offsetLeftRects(boundInPara);
            return boundInPara;
        }
        else
        {
            ParaAudiosInfo paraInf = rightPage.getParaAudioAt(index - leftPage.getSentenceCount());
            Rect boundInPara = new Rect(paraInf.items.get(textIndex).getHighlightRect());
            offsetRightRects(boundInPara);
            return boundInPara;
        }
    }

    @Override
    public Rect getImageRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        // Indices below the left child's total pages map to left rects shifted by the left half's
        // corner. Higher indices have that total subtracted and are shifted by the right half's
        // corner.
        if (index < leftPage.getTotalPages())
        {
            Rect hs = new Rect(leftPage.getImageRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getImageRect(index - leftPage.getTotalPages()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public Rect getFootnoteRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getStartOffset())
        {
            Rect hs = new Rect(leftPage.getFootnoteRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getFootnoteRect(index - leftPage.getStartOffset()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public Rect getTableRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getNoteCount())
        {
            Rect hs = new Rect(leftPage.getTableRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getTableRect(index - leftPage.getNoteCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public Rect getMarginRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getParagraphCount())
        {
            Rect hs = new Rect(leftPage.getMarginRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getMarginRect(index - leftPage.getParagraphCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    /**
     * Returns the section title in this page.
     *
     * @return the section title in this page
     */
    @Override
    public String getTitle()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return "";
        }

        // The titles are concatenated with no separator; either one may be empty.
        return leftPage.getTitle() +
                rightPage.getTitle();
    }

    /**
     * Gets the text between the positions.
     *
     * @return the text between the positions
     */
    @Override
    public String getContentOf(Segment position)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return "";
        }

        // A null or inside position returns empty text before any containment test runs.
        if (position == null || position.isInside())
        {
            return "";
        }

        // When both child ranges contain the position, it is clipped to each child's start and
        // end, and the left text is joined before the right text.
        if (getLeftLayout().contains(position) && getRightLayout().contains(position))
        {
            PositionPair p = (PositionPair) position;
            // The cast requires the position to be a PositionPair; any other Segment type throws.
            PositionPair lp = PositionPair.intersect(p, new PositionPair(getLeftLayout().getStart(), getLeftLayout().getEnd()));
            PositionPair rp = PositionPair.intersect(p, new PositionPair(getRightLayout().getStart(), getRightLayout().getEnd()));

            return getLeftPage().getContentOf(lp) + getRightPage().getContentOf(rp);
        }
        else if (getLeftLayout().contains(position))
        {
            return leftPage.getContentOf(position);
        }
        else if (getRightLayout().contains(position))
        {
            return rightPage.getContentOf(position);
        }
        else
        {
            return "";
        }
    }

    /**
     * Gets the text between the positions.
     *
     * @return the text between the positions
     */
    @Override
    public String getTextOf(Segment position)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return "";
        }

        if (position == null || position.isInside())
        {
            return "";
        }

        if (getLeftLayout().contains(position) && getRightLayout().contains(position))
        {
            PositionPair p = (PositionPair) position;
            PositionPair lp = PositionPair.intersect(p, new PositionPair(getLeftLayout().getStart(), getLeftLayout().getEnd()));
            PositionPair rp = PositionPair.intersect(p, new PositionPair(getRightLayout().getStart(), getRightLayout().getEnd()));

            // Same split as getContentOf, but each child's getTextOf produces the text.
            return leftPage.getTextOf(lp) + rightPage.getTextOf(rp);
        }
        else if (getLeftLayout().contains(position))
        {
            return leftPage.getTextOf(position);
        }
        else if (getRightLayout().contains(position))
        {
            return rightPage.getTextOf(position);
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the rectangles of the text at the specified position.
     *
     * @return the rectangles of the text at the specified position
     */
    @Override
    public Rect[] getRectsOf(Segment location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();
        if (!(assertionsDisabled || location != null)) throw new AssertionError();

        if (!isPageLoaded())
        {
            return new Rect[0];
        }

        // Reached only when the loaded check passed. A null or inside location yields an empty
        // array.
        if (location == null || location.isInside())
        {
            return new Rect[0];
        }

        if (getLeftLayout().contains(location) && getRightLayout().contains(location))
        {
            PositionPair p = (PositionPair) location;
            PositionPair lp = PositionPair.intersect(p, new PositionPair(getLeftLayout().getStart(), getLeftLayout().getEnd()));
            PositionPair rp = PositionPair.intersect(p, new PositionPair(getRightLayout().getStart(), getRightLayout().getEnd()));

            Rect[] l = leftPage.getRectsOf(lp);
            Rect[] r = rightPage.getRectsOf(rp);

            // The child arrays are shifted in place, so the Rects returned by each child now hold
            // spread coordinates.
            offsetLeftRects(l);
            offsetRightRects(r);

            // The left rects come first, then the right ones, in a new array sized to hold both.
            Rect[] all = new Rect[l.length + r.length];
            System.arraycopy(l, 0, all, 0, l.length);
            System.arraycopy(r, 0, all, l.length, r.length);
            return all;
        }
        else if (getLeftLayout().contains(location))
        {
            Rect[] l = leftPage.getRectsOf(location);
            offsetLeftRects(l);
            return l;
        }
        else if (getRightLayout().contains(location))
        {
            Rect[] r = rightPage.getRectsOf(location);
            offsetRightRects(r);
            return r;
        }
        else
        {
            return new Rect[0];
        }
    }

    /**
     * Returns the text run at the specified index.
     *
     * @param index index
     * @return the text run at the specified index
     */
    @Override
    public GalleryData getTextRun(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The index is split by the left child's section count, the same count getBlockRect uses.
        return index < leftPage.getSectionCount() ? leftPage.getTextRun(index) :
                rightPage.getTextRun(index - leftPage.getSectionCount());
    }

    @Override
    public Rect getBlockRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getSectionCount())
        {
            Rect hs = new Rect(leftPage.getBlockRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getBlockRect(index - leftPage.getSectionCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public PageLayout[] getLayers(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getPageHeightPx() ? leftPage.getLayers(index) :
                rightPage.getLayers(index - leftPage.getPageHeightPx());
    }

    @Override
    public Rect getBorderRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getPageHeightPx())
        {
            Rect hs = new Rect(leftPage.getBorderRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getBorderRect(index - leftPage.getPageHeightPx()));
            offsetRightRects(hs);
            return hs;
        }
    }

    /**
     * Gets the text run at the specified index.
     *
     * @return the text run at the specified index
     */
    @Override
    public GalleryData getTextRunAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The index is split by the left child's word count, matching getSelectionRect.
        return index < leftPage.getWordCount() ? leftPage.getTextRunAt(index) :
                rightPage.getTextRunAt(index - leftPage.getWordCount());
    }

    @Override
    public Rect getSelectionRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getWordCount())
        {
            Rect hs = new Rect(leftPage.getSelectionRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getSelectionRect(index - leftPage.getWordCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public Section getPageInfo(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The index is split by the left child's row count, matching getIconRect.
        return index < leftPage.getRowCount() ? leftPage.getPageInfo(index) :
                rightPage.getPageInfo(index - leftPage.getRowCount());
    }

    @Override
    public Rect getIconRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getRowCount())
        {
            Rect hs = new Rect(leftPage.getIconRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getIconRect(index - leftPage.getRowCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public Rect getLinkRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getColorCount())
        {
            return leftPage.getLinkRect(index);
        }
        else
        {
            Rect hs = new Rect(rightPage.getLinkRect(index - leftPage.getColorCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    @Override
    public int getLineHeight(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return -1;
        }

        return index < leftPage.getColorCount() ? leftPage.getLineHeight(index) :
                rightPage.getLineHeight(index - leftPage.getColorCount());
    }

    /**
     * Invalidates the page layout.
     */
    @Override
    protected void invalidateLayout()
    {
        // With no loaded children there is no layout to invalidate, so the call does nothing.
        if (!isPageLoaded())
        {
            return;
        }

        leftPage.invalidateLayout();
        rightPage.invalidateLayout();
    }

    @Override
    protected void onDrawContent(Canvas canvas, long timeMillis)
    {
        // A text colour of 0 falls back to a mid grey of 102 on each channel for the placeholder
        // text.
        int leftColor = pageStyle.textColor == 0 ? Color.rgb(102, 102, 102) : pageStyle.textColor;
        paint.setColor(leftColor);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);

        // The null check covers draws that happen before onOpen has assigned the children.
        if (leftPage == null || !leftPage.isPageLoaded())
        {
            // The one background drawable serves both halves, so its bounds are reset before each
            // draw.
            pageStyle.background.setBounds(getLeftBounds());
            pageStyle.background.draw(canvas);

            if (pageStyle.placeholderText != null)
            {
                // The first draw of an unloaded half shows only the background and schedules a
                // redraw after 300 ms. Once that runnable has set redrawPending, later draws add
                // the placeholder text at 1.2 times the font size, centred and ellipsized. Both
                // halves can each post a runnable on that first draw.
                if (!redrawPending)
                {
                    this.postToMainDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            invalidateSelf();
                            redrawPending = true;
                        }
                    }, 300);
                }
                else
                {
                    paint.setTextSize(pageStyle.fontSize * 1.2f);
                    UiUtils.drawEllipsizedText(canvas, pageStyle.placeholderText,
                            new RectF(getLeftBounds()), Gravity.CENTER, paint);
                }
            }
        }
        else
        {
            // Renders the content.
            leftPage.setBounds(getLeftBounds());
            // The bounds are set before every draw, so the child follows the current half after a
            // resize or a writing-mode mapping.
            leftPage.drawWithTime(canvas, timeMillis);
        }

        if (rightPage == null || !rightPage.isPageLoaded())
        {
            pageStyle.background.setBounds(getRightBounds());
            pageStyle.background.draw(canvas);

            if (pageStyle.placeholderText != null)
            {
                if (!redrawPending)
                {
                    this.postToMainDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            invalidateSelf();
                            redrawPending = true;
                        }
                    }, 300);
                }
                else
                {
                    paint.setTextSize(pageStyle.fontSize * 1.2f);
                    UiUtils.drawEllipsizedText(canvas, pageStyle.placeholderText,
                            new RectF(getRightBounds()),
                            Gravity.CENTER, paint);
                }
            }
        }
        else
        {
            // Renders the content.
            rightPage.setBounds(getRightBounds());
            rightPage.drawWithTime(canvas, timeMillis);
        }
    }

    /**
     * Invokes on the bounds change.
     */
    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        // The bounds are split at centerX: bounds 0..1000 give a left half 0..500 and a right half
        // 500..1000. Rect.contains excludes the right edge, so x = 500 falls only in the right
        // half.
        this.leftBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        this.rightBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Returns whether the specified point is within the bounds of the left page.
     *
     * @return whether the specified point is within the bounds of the left page.
     */
    private boolean hitsLeft(Point location)
    {
        // Uses the child-mapped bounds, unlike inLeftContent, which always uses the raw left half.
        Rect b = getLeftBounds();
        return b.contains(location.x, location.y);
    }

    /**
     * Returns whether the specified point is within the bounds of the right page.
     *
     * @return whether the specified point is within the bounds of the right page.
     */
    private boolean hitsRight(Point location)
    {
        Rect b = getRightBounds();
        return b.contains(location.x, location.y);
    }

    /**
     * Returns whether the specified point is in the left half of the bounds.
     *
     * @return whether the specified point is in the left half of the bounds.
     */
    private boolean inLeftContent(Point location)
    {
        // The raw left half, whatever the writing mode. getPositionBetween pairs it with
        // startPage.
        Rect b = leftBounds;
        return b.contains(location.x, location.y);
    }

    /**
     * Returns whether the specified point is in the right half of the bounds.
     *
     * @return whether the specified point is in the right half of the bounds.
     */
    private boolean inRightContent(Point location)
    {
        Rect b = rightBounds;
        return b.contains(location.x, location.y);
    }

    /**
     * Offsets the specified rectangles to left page corner.
     *
     * @param rects the rects
     */
    private void offsetLeftRects(Rect... rects)
    {
        // Each rect is shifted in place by the half's top-left. With a right half starting at x =
        // 500, a child rect at x = 10 becomes x = 510.
        Rect nb = getLeftBounds();
        int dx = nb.left;
        int dy = nb.top;

        for (Rect c : rects)
        {
            c.offset(dx, dy);
        }
    }

    /**
     * Offsets the specified rectangles to right page corner.
     *
     * @param rects the rects
     */
    private void offsetRightRects(Rect... rects)
    {
        Rect nb = getRightBounds();
        int dx = nb.left;
        int dy = nb.top;

        for (Rect c : rects)
        {
            c.offset(dx, dy);
        }
    }

    /**
     * Converts the left page location to screen location.
     *
     * @param location left page location.
     *
     * @return the screen location
     */
    private Point toScreenFromLeft(Point location)
    {
        Rect b = getLeftBounds();
        // Inverse of toLocalLeft: it adds the top-left of the left child's half back on.
        return new Point(location.x + b.left, location.y + b.top);
    }

    /**
     * Converts the right page location to screen location.
     *
     * @param location right page location.
     *
     * @return the screen location
     */
    private Point toScreenFromRight(Point location)
    {
        Rect b = getRightBounds();
        return new Point(location.x + b.left, location.y + b.top);
    }

    /**
     * Converts the screen location to left page location.
     *
     * @param location screen location.
     *
     * @return the left page location
     */
    private Point toLocalLeft(Point location)
    {
        Rect b = getLeftBounds();
        // Subtracts the half's top-left: a point (120, 30) with a half at (0, 0) stays (120, 30),
        // and with a half at (500, 0) it becomes (-380, 30).
        return new Point(location.x - b.left, location.y - b.top);
    }

    /**
     * Converts the screen location to right page location.
     *
     * @param location screen location.
     *
     * @return the right page location
     */
    private Point toLocalRight(Point location)
    {
        Rect b = getRightBounds();
        return new Point(location.x - b.left, location.y - b.top);
    }

    /**
     * Converts the screen location to a location relative to the left half of the bounds.
     *
     * @param location screen location.
     *
     * @return the relative location
     */
    private Point toContentLeft(Point location)
    {
        // Relative to the raw left half, matching the coordinates startPage uses in
        // getPositionBetween.
        Rect b = leftBounds;
        return new Point(location.x - b.left, location.y - b.top);
    }

    /**
     * Converts the screen location to a location relative to the right half of the bounds.
     *
     * @param location screen location.
     *
     * @return the relative location
     */
    private Point toContentRight(Point location)
    {
        Rect b = rightBounds;
        return new Point(location.x - b.left, location.y - b.top);
    }

    /**
     * Gets the left page bounds.
     *
     * @return the left page bounds
     */
    private Rect getLeftBounds()
    {
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();
        // In the default mode leftPage is startPage, so it gets the left half. Under writing mode
        // 1 leftPage is endPage, so it gets the right half. getRightBounds returns the other half.
        return leftPage == startPage ? leftBounds : rightBounds;
    }

    /**
     * Gets the right page bounds.
     *
     * @return the right page bounds
     */
    private Rect getRightBounds()
    {
        if (!(assertionsDisabled || isPageLoaded())) throw new AssertionError();
        return leftPage == startPage ? rightBounds : leftBounds;
    }

    /**
     * Gets the renderer of left page.
     *
     * @return the renderer of left page
     */
    private PositionRange getLeftLayout()
    {
        // The cast requires the child's renderer to be a PositionRange. The result describes the
        // span the child holds and is used for containment tests.
        return (PositionRange) leftPage.getRenderer();
    }

    /**
     * Gets the renderer of right page.
     *
     * @return the renderer of right page
     */
    private PositionRange getRightLayout()
    {
        return (PositionRange) rightPage.getRenderer();
    }

    /**
     * Returns the total number of characters contained in this page.
     *
     * @return the number of characters on page
     */
    @Override
    public int getCharCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        // Sum of both children's character counts, which getDecoration and getCaptionRect split
        // against.
        return leftPage.getCharCount() + rightPage.getCharCount();
    }

    /**
     * Get the decoration at the specified index.
     *
     * @param index index
     * @return the decoration at the specified index
     */
    @Override
    public GifPage getDecoration(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The index is split by the left child's character count: with 50 left characters, index
        // 60 becomes 10 on the right child.
        return index < leftPage.getCharCount() ? leftPage.getDecoration(index) :
                rightPage.getDecoration(index - leftPage.getCharCount());
    }

    /**
     * Returns the bounds of the caption at the specified index.
     *
     * @param index index
     * @return the bounds of the caption
     */
    @Override
    public Rect getCaptionRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getCharCount())
        {
            Rect l = new Rect(leftPage.getCaptionRect(index));
            offsetLeftRects(l);
            return l;
        }
        else
        {
            Rect r = new Rect(rightPage.getCaptionRect(index - leftPage.getCharCount()));
            offsetRightRects(r);
            return r;
        }
    }

    /**
     * Returns the number of visible lines.
     *
     * @return the number of visible lines
     */
    @Override
    public int getVisibleLineCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getVisibleLineCount() + rightPage.getVisibleLineCount();
    }

    /**
     * Gets the column at the specified index.
     *
     * @param index index
     * @return the column at the specified index
     */
    @Override
    public Column getStyleAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The index is split by the left child's visible line count, matching getCellRect.
        return index < leftPage.getVisibleLineCount() ? leftPage.getStyleAt(index) :
                rightPage.getStyleAt(index - leftPage.getVisibleLineCount());
    }

    /**
     * Returns the bounds of the column at the specified index.
     *
     * @param index index
     * @return the bounds of column
     */
    @Override
    public Rect getCellRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getVisibleLineCount())
        {
            Rect hs = new Rect(leftPage.getCellRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getCellRect(index - leftPage.getVisibleLineCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    /**
     * Renders the callout.
     */
    @Override
    public Bitmap renderCallout(int width, int height, Rect margin,
            QzeMultiCallout callout,
            String color)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return height < leftPage.getRowCount() ?
                leftPage.renderCallout(width, height, margin, callout, color) :
                rightPage.renderCallout(width, height, margin, callout, color);
    }

    /**
     * Renders the exercise.
     */
    @Override
    public ArrayList<Bitmap> renderAll(int columns, int rows, String resid, int index, Rect region,
            QzeExercise exercise, String answer, String answerCorrect)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return rows < leftPage.getVisibleLineCount() ?
                leftPage.renderAll(columns, rows, resid, index, region, exercise, answer, answerCorrect) :
                rightPage.renderAll(columns, rows, resid, index, region, exercise, answer, answerCorrect);

    }

    @Override
    public Bitmap renderRegionSingle(int columns, int rows, String resid, int index, Rect region,
            QzeExercise exercise, String answer, String answerCorrect)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return rows < leftPage.getVisibleLineCount() ?
                leftPage.renderRegionSingle(columns, rows, resid, index, region, exercise, answer, answerCorrect) :
                rightPage.renderRegionSingle(columns, rows, resid, index, region, exercise, answer, answerCorrect);

    }

    @Override
    public Bitmap renderRegion(int index, int totalColumns, Rect margin,
            QzeExercise model)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return totalColumns < leftPage.getVisibleLineCount() ?
                leftPage.renderRegion(index, totalColumns, margin, model) :
                rightPage.renderRegion(index, totalColumns, margin, model);
    }

    @Override
    public TilePage createFlowPage(int width, String name,
            String format, QzFlowPosition position)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // Only the left child is asked, so the flow page always comes from the first part's child.
        return leftPage.createFlowPage(width, name, format, position);
    }

    /**
     * Returns the underline at the specified index.
     *
     * @param index index
     * @return the underline at the specified index
     */
    @Override
    public GifPage getUnderline(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getPageCount() ? leftPage.getUnderline(index) :
                rightPage.getUnderline(index - leftPage.getPageCount());
    }

    /**
     * Returns the total number of pages.
     *
     * @return the total number of pages
     */
    @Override
    public int getPageCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getPageCount() + rightPage.getPageCount();
    }

    /**
     * Opens a file entry in this page.
     *
     * @param path path
     * @return the file entry as a stream
     */
    @Override
    public QzStream openStream(String path)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The stream is opened through the left child only; the right child is not consulted for
        // the path.
        return leftPage.openStream(path);
    }

    /**
     * Returns all the contents of entry.
     *
     * @param path path
     * @return all the contents of entry
     */
    @Override
    public byte[] readBytes(String path)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // Like openStream, the bytes are read through the left child only.
        return leftPage.readBytes(path);
    }

    /**
     * Returns the total number of chapters.
     *
     * @return the total number of chapters
     */
    @Override
    public int getTextRunCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return 0;
        }

        // Sum of both children's run counts, which getTextRunRect splits against.
        return leftPage.getTextRunCount() + rightPage.getTextRunCount();
    }

    /**
     * Returns the rect of line at the specified index.
     *
     * @param index index
     * @return the rect
     */
    @Override
    public Rect getTextRunRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        // Indices below the left child's run count use the left child's rect shifted by the left
        // half. Others are shifted by the right half after subtracting that count.
        if (index < leftPage.getTextRunCount())
        {
            Rect hs = new Rect(leftPage.getTextRunRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getTextRunRect(index - leftPage.getTextRunCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    /**
     * Returns the audio info at the specified position.
     *
     * @param location location.
     *
     * @return the audio info at the specified position
     */
    @Override
    public AudioHitArea getAudioHitAt(Point location)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return null;
        }

        if (hitsLeft(location))
        {
            Point globalLocation = toLocalLeft(location);

            // The child's area object is modified before it is returned. Its bounds are replaced
            // by a shifted copy, and the audio info's box is rebuilt from that copy, so both are
            // in spread coordinates.
            AudioHitArea area = leftPage.getAudioHitAt(globalLocation);
            if (area != null)
            {
                Rect rect = new Rect(area.bounds);
                offsetLeftRects(rect);
                area.bounds = rect;
                area.audioInfo.mRectBox = new QzBox(rect.left, rect.top, rect.right, rect.bottom);
            }
            return area;
        }
        else if (hitsRight(location))
        {
            Point globalLocation = toLocalRight(location);

            AudioHitArea area = rightPage.getAudioHitAt(globalLocation);
            if (area != null)
            {
                Rect rect = new Rect(area.bounds);
                // Same rewrite as the left branch, but with the right half's corner.
                offsetRightRects(rect);
                area.bounds = rect;
                area.audioInfo.mRectBox = new QzBox(rect.left, rect.top, rect.right, rect.bottom);
            }
            return area;
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets the total number of blocks.
     *
     * @return the total number of blocks
     */
    @Override
    public int getLineCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        // Sum of both children's line counts, used to split the index in getLineAt and
        // getRectOfParagraph.
        return leftPage.getLineCount() + rightPage.getLineCount();
    }

    /**
     * Returns the line at the specified index.
     *
     * @param index index
     * @return the line at the specified index
     */
    @Override
    public ModelSource getLineAt(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return index < leftPage.getLineCount() ? leftPage.getLineAt(index) :
                rightPage.getLineAt(index - leftPage.getLineCount());
    }

    /**
     * Returns the rect of word at the specified index.
     *
     * @param index index
     * @return the rect
     */
    @Override
    public Rect getRectOfParagraph(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getLineCount())
        {
            Rect hs = new Rect(leftPage.getRectOfParagraph(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getRectOfParagraph(index - leftPage.getLineCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    /**
     * Returns the total number of columns on the page.
     *
     * @return the total number of columns on the page
     */
    @Override
    public int getColumnCount()
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isPageLoaded())
        {
            return 0;
        }

        return leftPage.getColumnCount() + rightPage.getColumnCount();
    }

    /**
     * Returns the page group at the specified index.
     *
     * @param index index
     * @return the page group at the specified index
     */
    @Override
    public PageGroup getPageGroup(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        // The index is split by the left child's column count, matching getParagraphRect.
        return index < leftPage.getColumnCount() ? leftPage.getPageGroup(index) :
                rightPage.getPageGroup(index - leftPage.getColumnCount());
    }

    /**
     * Returns the rect of paragraph at the specified index.
     *
     * @param index index
     * @return the rect
     */
    @Override
    public Rect getParagraphRect(int index)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return new Rect();
        }

        if (index < leftPage.getColumnCount())
        {
            Rect hs = new Rect(leftPage.getParagraphRect(index));
            offsetLeftRects(hs);
            return hs;
        }
        else
        {
            Rect hs = new Rect(rightPage.getParagraphRect(index - leftPage.getColumnCount()));
            offsetRightRects(hs);
            return hs;
        }
    }

    /**
     * Renders page to bitmap.
     *
     * @return the image rendered
     */
    @Override
    public Bitmap renderPageBitmap(int width, Rect height)
    {
        if (!(assertionsDisabled || isAttached())) throw new AssertionError();

        if (!isTruncated())
        {
            return null;
        }

        return width < leftPage.getSentenceCount() ?
                leftPage.renderPageBitmap(width, height) :
                rightPage.renderPageBitmap(width, height);
    }

    /**
     * Computed once from the class's assertion status. Every check written as assertionsDisabled
     * || condition skips evaluating the condition when assertions are off, so calls inside those
     * checks, such as isPageLoaded, do not run then.
     */
    static final boolean assertionsDisabled = !SpreadPage.class.desiredAssertionStatus();
}
