/*
 * Presents a book opened through the QzeBook library as a paged Document: it loads the book on an
 * opener thread, typesets chapters into pages for each set of layout settings, and turns position
 * ranges into concrete chapter and page numbers. Each settings change becomes a LayoutTask queued
 * in tasks; new ranges, pages and measurements bind to the newest (last) task, while the two
 * threads serve the first one. The opener (openBook) configures the library for the served task,
 * typesets one chapter per pass and drives seekWithin for pending requests. The worker
 * (layoutLoop) takes requests that can be answered, fills in range bounds, notifies listeners and
 * retires the served task once a newer one waits. The threads coordinate through jobAvailable
 * (wakes the opener), workPermits (wakes the worker), loadedLatch (marks the end of loading) and
 * locks on this around the task queue; listener events are posted to the main thread and searches
 * run on a single-thread executor.
 */
package com.syteria.reader.domain.epub;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.syteria.core.async.ThreadUtils;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.epublib.QzEpubLib;
import com.syteria.kernel.epublib.QzeBook;
import com.syteria.kernel.epublib.QzePage;
import com.syteria.kernel.epublib.QzeParserOption;
import com.syteria.kernel.epublib.QzeTocPointWrapper;
import com.syteria.reader.domain.book.BookListener;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.TocNavigator;
import com.syteria.reader.domain.book.ChapterIndex;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.LayoutSettings;
import com.syteria.reader.domain.book.Leaf;
import com.syteria.reader.domain.book.PageDirection;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageDrawableListener;
import com.syteria.reader.domain.book.PageInfo;
import com.syteria.reader.domain.book.PageTile;
import com.syteria.reader.domain.book.SearchItem;
import com.syteria.reader.domain.book.SearchResult;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.font.FontsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Besides being the Document, the book listens to its own pages: createTask passes this as the
 * listener of each page drawable, and the page open and close callbacks are re-posted to
 * pageListeners on the main thread.
 */
public class PagedBook extends Document implements PageDrawableListener {
    /**
     * Index of comic frames; each ComicFrame is built lazily on first access and cached, after the
     * frame's chapter has been requested from the layout threads.
     */
    private class FrameList extends ChapterIndex {
        /**
         * Null until first use; getFrameArray sizes it from getComicsFrameCount once the book is
         * loaded, and entries stay null until getFrameAt fills them.
         */
        private ComicFrame[] frameCache = null;

        /**
         * Same lookup as getFrameAt, so an out-of-range index or an unloaded book yields null.
         */
        @Override
        public PageTile getChapter(int paramInt) {
            return getFrameAt(paramInt);
        }

        @Override
        public int getCount() {
            assert PagedBook.this.isOwnerThread();
            // Blocks until loading ends; a failed or cancelled load reports zero frames instead of
            // touching the missing book.
            if (!PagedBook.this.awaitBookLoaded())
                return 0;
            return getFrameArray().length;
        }

        public ComicFrame getFrameAt(int paramInt) {
            assert PagedBook.this.isOwnerThread();
            if (!PagedBook.this.awaitBookLoaded()) {
                return null;
            }
            // Valid indices run from 0 to count - 1; with 3 frames, index 3 or -1 returns null
            // without creating anything.
            if (paramInt < 0 || paramInt >= getCount())
                return null;
            if (getFrameArray()[paramInt] == null) {
                // A range at the start of the frame's chapter (page offset 0) on the newest task
                // is enqueued and waited on, so the layout threads have handled that chapter
                // before the frame object is created.
                AbstractPositionRange localPositionRange = PagedBook.this.createRange(PagedBook.this.book.getChapterIndexOfFrame(paramInt), 0L);
                PagedBook.this.enqueueAnchor((Tile) localPositionRange);
                localPositionRange.awaitReady();
                // Stored in the cache, so later calls for the same index skip the blocking
                // request.
                getFrameArray()[paramInt] = new ComicFrame(PagedBook.this.book, paramInt);
            }
            return getFrameArray()[paramInt];
        }

        @Override
        public int indexOf(TilePage arg1) {
            BookPosition localBookPosition;
            assert PagedBook.this.isOwnerThread();
            if (!PagedBook.this.awaitBookLoaded()) {
                return -1;
            }
            // The target must be a BookPosition; another TilePage type fails this cast.
            localBookPosition = (BookPosition) arg1;

            // Linear scan for the first frame whose chapter is at or after the position's chapter.
            // With frames in chapters 0, 2 and 5 and a position in chapter 3, the result is 2; a
            // position in chapter 6 gives -1.
            for (int i = 0; i < getCount(); ++i) {
                if (PagedBook.this.book.getChapterIndexOfFrame(i) >= localBookPosition.getChapter()) {
                    return i;
                }
            }
            return -1;
        }

        private ComicFrame[] getFrameArray() {
            // The wait inside the assert runs only with assertions enabled; every caller has
            // already passed awaitBookLoaded, so book is non-null here.
            assert PagedBook.this.awaitBookLoaded();
            if (this.frameCache == null)
                this.frameCache = new ComicFrame[(int) PagedBook.this.book.getComicsFrameCount()];
            return this.frameCache;
        }
    }

    /**
     * Table of contents built once at load time, either from the source's chapter list or from the
     * library's own TOC, plus a title and a lookup from a tile to the node covering it.
     */
    private class TocTree extends TocNavigator {
        private String title = "";
        private EpubTocNode[] items = new EpubTocNode[0];

        @Override
        public TocNode findByType(Tile tile) {
            return findTocItem(tile);
        }

        /**
         * Each root gets its sibling index and a running preorder index that skips over its whole
         * subtree. Example: if the first entry has 2 descendants, roots are numbered 0 and 3,
         * leaving 1 and 2 for the first root's children.
         */
        protected void setTocItems(TocEntry[] entries) {
            assert entries != null;
            items = new EpubTocNode[entries.length];
            int index = 0;
            for (int i = 0; i < entries.length; i++) {
                items[i] = new EpubTocNode(PagedBook.this, i, index, entries[i]);
                index += items[i].countDescendants() + 1;
            }
        }

        protected void loadToc(QzeBook book) {
            assert book != null;
            // A root handle of 0 means the book has no TOC, which leaves an empty root list rather
            // than wrapping a null handle.
            long tocRoot = book.getTocRoot();
            EpubTocNode[] tocItems;
            if (tocRoot == 0L) {
                tocItems = new EpubTocNode[0];
            } else {
                QzeTocPointWrapper root = new QzeTocPointWrapper(tocRoot);
                tocItems = new EpubTocNode[(int) root.GetChildCount()];
                // Same preorder numbering as setTocItems, with each child wrapped from the native
                // handle returned for its index.
                int index = 0;
                for (int i = 0; i < tocItems.length; i++) {
                    QzeTocPointWrapper child = new QzeTocPointWrapper(root.GetChildByIndex(i));
                    tocItems[i] = new EpubTocNode(PagedBook.this, i, index, child);
                    index += tocItems[i].countDescendants() + 1;
                }
            }
            // The array is swapped in whole, so readers of getRoots see either the old or the
            // complete new list.
            items = tocItems;
        }

        @Override
        public String getName2() {
            return title;
        }

        @Override
        public void setName(String newTitle) {
            title = newTitle;
        }

        @Override
        public TocNode[] getRoots() {
            return items;
        }

        /**
         * Blocks until the tile is located, then searches with its start position. Returns null
         * when the tile is neither a position nor a position range or when the TOC is empty; when
         * the search finds nothing, the first root stands in, so a located tile in a book with a
         * TOC always maps to a node.
         */
        public EpubTocNode findTocItem(Tile tile) {
            PagedBook.this.enqueueAnchor(tile);
            tile.awaitReady();
            BookPosition position;
            if (tile instanceof BookPosition) {
                position = (BookPosition) tile;
            } else if (tile instanceof AbstractPositionRange) {
                position = (BookPosition) ((AbstractPositionRange) tile).getStart();
            } else {
                position = null;
            }
            if (position == null) {
                return null;
            }
            EpubTocNode[] tocItems = items;
            if (tocItems.length < 1) {
                return null;
            }
            EpubTocNode item = (EpubTocNode) findLeaf(tocItems, position);
            return item == null ? items[0] : item;
        }

        /**
         * Decides whether a TOC node lies after a leaf position. A node without a portion id is
         * compared by position alone; otherwise chapters are compared first, and only within the
         * same chapter does position order decide. Example: a node in chapter 4 against a leaf in
         * chapter 3 matches, against a leaf in chapter 5 it does not.
         */
        @Override
        protected boolean matches(TocNode tocItem, Leaf leaf) {
            EpubTocNode item = (EpubTocNode) tocItem;
            BookPosition position = (BookPosition) leaf;
            if (TextUtils.isEmpty(item.getPortionId())) {
                return tocItem.getPosition().isAfter(leaf);
            }
            if (item.getChapterIndex() < position.getChapter()) {
                return false;
            }
            if (item.getChapterIndex() > position.getChapter()) {
                return true;
            }
            return item.getPosition().isAfter(leaf);
        }
    }

    /**
     * Layout task whose book access waits for loading to finish, so tasks created before the book
     * exists, such as the one seeded in the constructor, still reach it; after a failed load
     * getBook returns null.
     */
    private class LoadedSection extends LayoutTask {

        public LoadedSection(StuffingsBook settings, Semaphore semaphore) {
            super(settings, semaphore);
        }

        @Override
        public QzeBook getBook() {
            PagedBook.this.awaitBookLoaded();
            return PagedBook.this.book;
        }
    }

    /**
     * Set by cancel() and by a failed load; once set, awaitBookLoaded stops waiting and most
     * main-thread events are dropped.
     */
    private boolean cancelled;

    /**
     * Sum of the non-negative chapter sizes, computed once in loadBook.
     */
    private long totalSize;

    /**
     * Optional; when present it supplies stored page offsets for a layout and receives finished
     * offsets through loadPages.
     */
    private final BookLoader layoutProvider;
    /**
     * Two entries per chapter, filled by loadBook and replaced when a sorted file source redirects
     * chapters in openBook.
     */
    private String[] chapterUris;

    private final String bookPath;
    /**
     * Null until loadBook succeeds; a non-null value is what awaitBookLoaded treats as loaded.
     */
    private QzeBook book;
    private final FrameList frames;
    /**
     * Queue of layout tasks: the first is the one being served, the last is the newest, which new
     * ranges bind to. It is never empty: the constructor seeds one task and the worker removes the
     * first only while another task follows it. All access happens under the lock on this.
     */
    private final LinkedList<LayoutTask> tasks;

    /**
     * The task whose states and pageOffsets the typesetting and locating helpers read and write;
     * the opener switches it when it activates a new first task.
     */
    private LayoutTask currentTask;
    /**
     * Wakes the opener when it waits for work; released by seekTo, cancel and the worker when it
     * retires a task.
     */
    private final Semaphore jobAvailable;
    /**
     * Wakes the worker; the opener releases it on every pass and the worker drains it after
     * retiring a task.
     */
    private final Semaphore workPermits;
    /**
     * True only while the opener runs seekWithin, so the worker polls every 10 ms and can answer
     * requests as chapters become available instead of blocking for a permit.
     */
    private boolean polling;

    /**
     * Number of chapters of the served task with a known page count; reset to 0 when a task is
     * activated and recomputed by typesetNext.
     */
    private long typesetChapters;
    /**
     * -1 until loadBook reads the chapter count from the book.
     */
    private long chapterCount;
    private long totalPages;
    private PageInfo[][] chapterLayouts;

    /**
     * Counted down exactly once, after loading succeeds or fails, releasing everyone blocked in
     * awaitBookLoaded.
     */
    private final CountDownLatch loadedLatch;

    private BookSettings style;
    private BookSource source;

    /**
     * Single thread, so searches run one at a time in submission order; releaseBook waits for it
     * to finish before closing the book.
     */
    private final ExecutorService executor;

    private final TocTree toc;

    /**
     * Started by startLoading; runs openBook for the whole life of the book.
     */
    private final Thread openerThread;

    /**
     * Started by openBook only after a successful load, so the worker never sees a null book.
     */
    private final Thread workerThread;

    @Override
    public Segment createSelection(Leaf paramPortionOfBook1, Leaf paramPortionOfBook2) {
        return toSelection(paramPortionOfBook1, paramPortionOfBook2);
    }

    @Override
    public BookRange rangeTo(long paramLong) {
        return rangeUntil(paramLong);
    }

    @Override
    public BookRange locateTarget(TilePage pageTarget) {
        return rangeFrom(pageTarget);
    }

    @Override
    public BookRange normalizeRange(BookRange paramAbstractTiledRange) {
        return attachRange(paramAbstractTiledRange);
    }

    @Override
    public BookRange startOfRange(BookRange paramAbstractTiledRange) {
        return toStartRange(paramAbstractTiledRange);
    }

    @Override
    public BookRange nextRange(BookRange paramAbstractTiledRange) {
        return shiftForward(paramAbstractTiledRange);
    }

    @Override
    public TocNavigator getToc() {
        return getTocTree();
    }

    @Override
    public BookRange previousRange(BookRange paramAbstractTiledRange) {
        return shiftBackward(paramAbstractTiledRange);
    }

    @Override
    public StyleConfig getSettings() {
        return getStyle();
    }

    /**
     * The last range is not taken from the TOC: getTocTreeRange builds a range one page before the
     * end marker of the last chapter.
     */
    @Override
    public BookRange lastRange() {
        return getTocTreeRange();
    }

    /**
     * Only builds state; nothing is loaded until startLoading starts the opener. The queue is
     * seeded before anything else can call lastTask, which requires a non-empty queue.
     */
    public PagedBook(String path, String name, BookLoader layoutLoader) {
        super(path, name);
        this.cancelled = false;
        this.totalSize = 0L;
        this.chapterUris = new String[0];
        this.book = null;
        this.frames = new FrameList();
        this.tasks = new LinkedList<>();

        this.currentTask = null;
        this.jobAvailable = new Semaphore(0);
        this.workPermits = new Semaphore(0);
        this.polling = false;
        this.typesetChapters = 0L;
        // -1 marks the book as not yet loaded; typesetNext asserts it has been set.
        this.chapterCount = -1L;
        this.totalPages = 0L;

        this.chapterLayouts = null;

        this.loadedLatch = new CountDownLatch(1);

        this.style = null;
        this.source = null;

        this.executor = Executors.newSingleThreadExecutor();

        assert isOwnerThread();
        assert path != null;
        this.layoutProvider = layoutLoader;
        this.bookPath = path;
        this.toc = new TocTree();
        assert this.bookPath != null;
        // The seed task uses default settings and is both first and last in the queue and the
        // current task, so ranges created before the first settings change have an owner.
        LoadedSection localLoadedSection = new LoadedSection(new StuffingsBook(), this.jobAvailable);
        this.tasks.addLast(localLoadedSection);
        this.currentTask = localLoadedSection;
        this.style = new BookSettings();
        this.openerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PagedBook.this.openBook();
            }
        });
        this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PagedBook.this.layoutLoop();
            }
        });
    }

    /** Pages of the newest layout; -1 until all its chapters are counted. */
    @Override
    public long getPageCount() {
        // typesetNext calls setId with the sum of all chapter page counts once every chapter of a
        // task is counted; this reads the newest task, which may differ from the one being served.
        return lastTask().getId();
    }

    public String getRevision() {
        // Blocks until loading ends and returns an empty string when the book could not be opened.
        boolean bln = awaitBookLoaded();
        if (!bln)
            return "";
        return this.book.getBookRevision();
    }

    public long getChapterCount() {
        assert isOwnerThread();
        return this.chapterCount;
    }

    public long getChapterPageCount(long paramLong1) {
        long l1 = paramLong1;
        long l2;
        long l3;
        assert isOwnerThread();
        // No chapters (or the unloaded value -1) gives 0; a chapter not yet counted reports a
        // negative count, which is also clamped to 0.
        if (getChapterCount() <= 0L)
            l3 = 0L;
        else {
            l2 = getTypesetPageCount(l1);
            if (l2 < 0L)
                l2 = 0L;
            l3 = l2;
        }
        return l3;
    }

    public long getChapterSize(long paramLong) {
        long l = paramLong;
        assert isOwnerThread();
        long l2;
        long l3;
        // An unloaded book gives 0; a negative size from the library is clamped to 0 as in
        // totalSize.
        if (!awaitBookLoaded()) {
            l2 = 0L;
        } else {
            l3 = this.book.getChapterSize(l);
            l2 = Math.max(0L, l3);
        }
        return l2;
    }

    public static TilePage createPosition(long paramLong1, long paramLong2, long paramLong3) {
        return new BookPosition(paramLong1, paramLong2, paramLong3);
    }

    public static BookPosition createPositionWithText(long paramLong1, long paramLong2, long paramLong3, String paramString1, String paramString2, long paramLong4, String paramString3) {
        return new BookPosition(paramLong1, paramLong2, paramLong3, paramString1, paramString2, paramLong4, paramString3);
    }

    public PositionPair createSelectionRange(BookPosition paramBookPosition1, BookPosition paramBookPosition2) {
        // Boundary resolution is applied to both ends only when the book is loaded; otherwise the
        // positions are paired as given.
        if (awaitBookLoaded()) {
            EpubUtils.resolveBoundary(this.book, paramBookPosition1);
            EpubUtils.resolveBoundary(this.book, paramBookPosition2);
        }
        return new PositionPair(paramBookPosition1, paramBookPosition2);
    }

    @Override
    public Segment createEmptySelection() {
        return new PositionPair();
    }

    public AbstractPositionRange createRange(long paramLong1, long paramLong2) {
        assert isOwnerThread();
        // Range at the start of a chapter plus a page offset, owned by the newest task; the
        // arguments after the task are chapter, paragraph, atom and page offset.
        return new PositionRange(lastTask(), paramLong1, 0L, 0L, paramLong2);
    }

    public AbstractPositionRange createSearchRange(long paramLong, String paramString) {
        assert isOwnerThread();
        // Like createRange but with the given string in place of paragraph and atom.
        return new PositionRange(lastTask(), paramLong, paramString, 0L);
    }

    @Override
    public PageDirection getWritingDirection() {
        if (!awaitBookLoaded())
            return PageDirection.TOP_TO_BOTTOM;
        // Library writing modes 0, 1 and 2 map to top-to-bottom, right-to-left and left-to-right;
        // any other value, and an unloaded book, fall back to top-to-bottom.
        int i = this.book.getWritingMode();
        switch (i) {
            case 0:
                return PageDirection.TOP_TO_BOTTOM;
            case 1:
                return PageDirection.RIGHT_TO_LEFT;
            case 2:
                return PageDirection.LEFT_TO_RIGHT;
        }
        return PageDirection.TOP_TO_BOTTOM;
    }

    public long getTotalSize() {
        assert isOwnerThread();
        return totalSize;
    }

    @Override
    public int getLastTaskStatus() {
        assert isOwnerThread();
        // The queue is changed by the opener, the worker and seekTo/cancel, so even reading its
        // last element takes the lock.
        synchronized (this) {
            LayoutTask localDocument = this.tasks.getLast();
            assert localDocument != null;
            return localDocument.getStatus();
        }
    }

    @Override
    public float getProgress() {
        assert isOwnerThread();
        if (!awaitBookLoaded()) {
            return 0.0F;
        }
        // Percentage of chapters typeset for the served task; the float cast keeps the fraction.
        // Example: 3 of 12 chapters gives 25.0.
        return (float) this.typesetChapters / this.chapterCount * 100.0F;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public TocTree getTocTree() {
        assert isOwnerThread();
        return this.toc;
    }

    @Override
    public LayoutSettings getCurrentLocation() {
        assert isOwnerThread();
        // Returns the newest task's settings, which may not be applied yet while an older task is
        // still being served.
        synchronized (this) {
            LayoutTask localDocument = this.tasks.getLast();
            assert localDocument != null;
            return localDocument.getBookSettings();
        }
    }

    public long getChapterIndex(String paramString) {
        // Does not wait for loading; book must already be set, or the call fails on null.
        return this.book.getChapterIndexByUri(paramString);
    }

    @Override
    public void seekTo(LayoutSettings settings) {
        assert isOwnerThread();
        assert settings != null;

        // A new task is queued only when the settings differ from the newest task's; identical
        // settings leave the queue unchanged. The permit is released either way, so a waiting
        // opener makes another pass.
        synchronized (this) {
            if (!this.lastTask().getBookSettings().equals(settings)) {
                LoadedSection localLoadedSection = new LoadedSection((StuffingsBook) settings, this.jobAvailable);
                this.tasks.addLast(localLoadedSection);
            }
        }

        this.jobAvailable.release();
    }

    public BookSettings getStyle() {
        assert isOwnerThread();
        return this.style;
    }

    @Override
    public void setStyle(StyleConfig paramAbstractBookStyle) {
        assert isOwnerThread();
        assert paramAbstractBookStyle != null;
        // Kept as the default style that createTask uses when it is given none.
        this.style = (BookSettings) paramAbstractBookStyle;
    }

    @Override
    public ChapterIndex getFrames() {
        assert isOwnerThread();
        if (!awaitBookLoaded())
            return null;
        return this.frames;
    }

    @Override
    public boolean hasAudio() {
        assert isOwnerThread();
        if (!awaitBookLoaded())
            return false;
        return this.book.hasAudioText();
    }

    public void startLoading(BookSource paramAbstractBookAsset) {
        // The source must be stored before the opener starts, because openBook reads it; a second
        // call does not start the thread again.
        assert !this.openerThread.isAlive();
        this.source = paramAbstractBookAsset;
        if (!this.openerThread.isAlive())
            this.openerThread.start();
    }

    /**
     * Cancelling queues a terminal task behind the others. The worker stops once it has retired
     * everything before it, and the opener leaves its loop, releases the book and fires onClosed.
     * A second call returns at once.
     */
    @Override
    public void cancel() {
        if (this.cancelled)
            return;
        synchronized (this) {
            this.cancelled = true;
            LayoutTask localLoadedSection = new LoadedSection(new StuffingsBook(), this.jobAvailable);
            localLoadedSection.terminal = true;
            this.tasks.add(localLoadedSection);
        }

        this.jobAvailable.release();
    }

    @Override
    public boolean isOpen() {
        return awaitBookLoaded();
    }

    /**
     * Waits for the range to be located and then measures its start page in the task being served,
     * not in the range's owner.
     */
    @Override
    public long measureRange(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        assert this.getLastTaskStatus() > 0;
        this.enqueueAnchor((Tile) paramAbstractTiledRange);
        paramAbstractTiledRange.awaitReady();
        BookPosition localBookPosition = (BookPosition) paramAbstractTiledRange.getStart();
        return this.currentTask.getPageIndexOf(localBookPosition.getChapter(), localBookPosition.getParagraph(), localBookPosition.getAtom());
    }

    /**
     * Does not wait for anything; the position is measured as is against the served task's layout.
     */
    @Override
    public long measureLocation(TilePage paramTilePage) {
        BookPosition localBookPosition = (BookPosition) paramTilePage;
        return this.currentTask.getPageIndexOf(localBookPosition.getChapter(), localBookPosition.getParagraph(), localBookPosition.getAtom());
    }

    /**
     * Rebinds a range to the newest task without moving it. A chapter span goes through shiftRange
     * with offset 0; a position range becomes a span anchored on it. Null when an unbound range
     * from an older task cannot be enqueued because its task has been detached.
     */
    public ChapterSpan attachRange(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        LayoutTask localDocument = lastTask();
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            return (ChapterSpan) shiftRange((ChapterSpan) paramAbstractTiledRange, 0);
        }
        if (paramAbstractTiledRange instanceof PositionRange) {
            PositionRange localPositionRange = (PositionRange) paramAbstractTiledRange;
            LayoutTask localDocument1 = localPositionRange.getOwner();
            if (!localPositionRange.isBounded() && localDocument1 != localDocument
                    && !this.enqueueAnchor((Tile) localPositionRange))
                return null;
            return new ChapterSpan(localDocument, localPositionRange, 0L);
        }
        return null;
    }

    public AbstractPositionRange getTocTreeRange() {
        assert isOwnerThread();
        LayoutTask localDocument = lastTask();
        // Paragraph Long.MAX_VALUE marks the end of the last chapter, and page offset -1 steps
        // back one page from there. Example: if the last chapter has 7 pages, the end marker
        // resolves to page 7 and the range lands on page 6.
        return new PositionRange(localDocument, this.getChapterCount() - 1L, Long.MAX_VALUE, 0L, -1L);
    }

    /**
     * Requires a bounded range. Rebuilds a position, pair or range with the book revision, chapter
     * id, byte offset and the library name attached, so the result carries more than chapter,
     * paragraph and atom. Returns null when the book is not loaded or the type is none of these.
     */
    @Override
    public Tile resolveAnchor(Tile paramAbstractTiledRange) {
        assert isOwnerThread();
        assert paramAbstractTiledRange != null;
        assert paramAbstractTiledRange.isBounded();
        if (!awaitBookLoaded())
            return null;
        EpubUtils.resolveBoundary(this.book, paramAbstractTiledRange);
        if (paramAbstractTiledRange instanceof BookPosition) {
            BookPosition localBookPosition = (BookPosition) paramAbstractTiledRange;
            // For a single position the byte range runs to the start of the next paragraph, but
            // only its first offset is kept.
            long[] arrayOfLong1 = this.book.getByteOffsetRange(localBookPosition.toFlowPosition(this.book),
                    new QzFlowPosition(localBookPosition.getChapter(), localBookPosition.getParagraph() + 1L, 0L));
            String str = EpubLibHolder.getInstance().getName();
            return createPositionWithText(localBookPosition.getChapter(), localBookPosition.getParagraph(), localBookPosition.getAtom(),
                    this.book.getBookRevision(), this.book.getChapterId(localBookPosition.getChapter()), arrayOfLong1[0], str);
        }
        if (paramAbstractTiledRange instanceof PositionPair) {
            PositionPair localPositionPair = (PositionPair) paramAbstractTiledRange;
            BookPosition localBookPosition1 = localPositionPair.getStart();
            BookPosition localBookPosition2 = localPositionPair.getEnd();
            long[] arrayOfLong1 = this.book.getByteOffsetRange(localBookPosition1.toFlowPosition(this.book), localBookPosition2.toFlowPosition(this.book));
            String str = EpubLibHolder.getInstance().getName();
            return createSelectionRange(
                    createPositionWithText(localBookPosition1.getChapter(), localBookPosition1.getParagraph(), localBookPosition1.getAtom(),
                            this.book.getBookRevision(), this.book.getChapterId(localBookPosition1.getChapter()), arrayOfLong1[0], str),
                    createPositionWithText(localBookPosition2.getChapter(), localBookPosition2.getParagraph(), localBookPosition2.getAtom(),
                            this.book.getBookRevision(), this.book.getChapterId(localBookPosition2.getChapter()), arrayOfLong1[1], str));
        }
        if (paramAbstractTiledRange instanceof AbstractPositionRange) {
            AbstractPositionRange localPositionRange = (AbstractPositionRange) paramAbstractTiledRange;
            BookPosition localBookPosition = (BookPosition) localPositionRange.getStart();
            BookPosition localPortionOfBook2 = (BookPosition) localPositionRange.getEnd();
            long[] arrayOfLong1 = this.book.getByteOffsetRange(localBookPosition.toFlowPosition(this.book), localPortionOfBook2.toFlowPosition(this.book));
            String str = EpubLibHolder.getInstance().getName();
            BookPosition localBookPosition1 = createPositionWithText(localBookPosition.getChapter(), localBookPosition.getParagraph(), localBookPosition.getAtom(),
                    this.book.getBookRevision(), this.book.getChapterId(localBookPosition.getChapter()), arrayOfLong1[0], str);
            BookPosition localBookPosition2 = createPositionWithText(localPortionOfBook2.getChapter(), localPortionOfBook2.getParagraph(), localPortionOfBook2.getAtom(),
                    this.book.getBookRevision(), this.book.getChapterId(localPortionOfBook2.getChapter()), arrayOfLong1[1], str);
            return new PositionRange(lastTask(), localBookPosition1, localBookPosition2);
        }
        return null;
    }

    public PositionPair toSelection(Leaf paramPortionOfBook1, Leaf paramPortionOfBook2) {
        return createSelectionRange((BookPosition) paramPortionOfBook1, (BookPosition) paramPortionOfBook2);
    }

    /**
     * Range counted in pages from the very start of the book. Example: with chapters of 3 and 4
     * pages, an argument of 5 resolves to chapter 1, page 2.
     */
    public AbstractPositionRange rangeUntil(long position) {
        assert isOwnerThread();
        LayoutTask localDocument = lastTask();
        return new PositionRange(localDocument, 0L, 0L, 0L, position);
    }

    public AbstractPositionRange rangeFrom(TilePage paramPortionOfBook) {
        assert isOwnerThread();
        // The position is passed through resolveBoundary before its chapter, paragraph and atom
        // are copied, and only when the book is loaded.
        if (awaitBookLoaded())
            EpubUtils.resolveBoundary(this.book, paramPortionOfBook);
        LayoutTask localDocument = lastTask();
        BookPosition localBookPosition = (BookPosition) paramPortionOfBook;
        assert localBookPosition != null;
        return new PositionRange(localDocument, localBookPosition.getChapter(), localBookPosition.getParagraph(), localBookPosition.getAtom(), 0L);
    }

    public AbstractPositionRange toStartRange(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        assert paramAbstractTiledRange != null && paramAbstractTiledRange.isValid();
        // A spread restarts from its trailing range; either way the result is a fresh range on the
        // newest task with no page shift.
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            return (AbstractPositionRange) shiftRange(((ChapterSpan) paramAbstractTiledRange).getTrailing(), 0);
        }
        if (paramAbstractTiledRange instanceof PositionRange) {
            return (AbstractPositionRange) shiftRange((PositionRange) paramAbstractTiledRange, 0);
        }
        return null;
    }

    public AbstractPositionRange shiftForward(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        return (AbstractPositionRange) shiftRange(paramAbstractTiledRange, 1);
    }

    public AbstractPositionRange shiftBackward(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        return (AbstractPositionRange) shiftRange(paramAbstractTiledRange, -1);
    }

    /**
     * Builds a range on the newest task that lies a number of pages away from the given one (1
     * forward, -1 back, 0 rebind). An unbound range from an older task is first enqueued on its
     * owner so it can still be located; null when that owner is already detached.
     */
    @Override
    public BookRange shiftRange(BookRange paramAbstractTiledRange, int paramInt2) {
        assert isOwnerThread();
        assert paramAbstractTiledRange != null && paramAbstractTiledRange.isValid();
        LayoutTask localDocument = lastTask();
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            ChapterSpan localChapterSpan = (ChapterSpan) paramAbstractTiledRange;
            LayoutTask localDocument1 = localChapterSpan.getTrailing().getOwner();
            if (!localChapterSpan.isBounded() && localDocument1 != localDocument
                    && !this.enqueueAnchor((Tile) localChapterSpan))
                return null;
            return new ChapterSpan(localDocument, localChapterSpan, paramInt2);
        }
        if (paramAbstractTiledRange instanceof PositionRange) {
            PositionRange localPositionRange = (PositionRange) paramAbstractTiledRange;
            LayoutTask localDocument1 = localPositionRange.getOwner();
            if (!localPositionRange.isBounded() && localDocument1 != localDocument
                    && !this.enqueueAnchor((Tile) localPositionRange))
                return null;
            return new PositionRange(localDocument, localPositionRange, paramInt2);
        }
        return null;
    }

    @Override
    public boolean isAtStart(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        // A spread counts as at the start when either of its two pages is.
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            ChapterSpan localChapterSpan = (ChapterSpan) paramAbstractTiledRange;
            return isAtStart(localChapterSpan.getFirst()) || isAtStart(localChapterSpan.getSecond());
        }
        if (!(paramAbstractTiledRange instanceof PositionRange))
            return false;
        PositionRange localPositionRange = (PositionRange) paramAbstractTiledRange;
        if (localPositionRange.isBounded()) {
            // A bounded range is at the start only when it is in chapter 0 and its page index is
            // 0.
            return localPositionRange.getStart().getChapter() == 0L && queryRangeOffset(localPositionRange) == 0L;
        }
        // An unbound range is located first, blocking, and the check is repeated on the located
        // range.
        this.enqueueAnchor((Tile) localPositionRange);
        localPositionRange.awaitReady();
        return isAtStart(localPositionRange);
    }

    @Override
    public boolean isAtEnd(BookRange paramAbstractTiledRange) {
        assert isOwnerThread();
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            ChapterSpan localChapterSpan = (ChapterSpan) paramAbstractTiledRange;
            // Mirrors isAtStart: a spread is at the end when either page is.
            return this.isAtEnd(localChapterSpan.getSecond()) || this.isAtEnd(localChapterSpan.getFirst());
        }
        if (!(paramAbstractTiledRange instanceof PositionRange)) {
            return false;
        }
        PositionRange localPositionRange2 = (PositionRange) paramAbstractTiledRange;
        if (localPositionRange2.isBounded()) {
            long l1 = localPositionRange2.getStart().getChapter();
            long l3 = this.getChapterPageCount(l1);
            // Last page means last chapter and page index equal to that chapter's count minus one;
            // with 7 pages in the last chapter, page 6.
            return l1 == this.getChapterCount() - 1L && this.queryRangeOffset(localPositionRange2) == l3 - 1L;
        }
        // A range created by getTocTreeRange() already points at the last page.
        if (localPositionRange2.chapter == this.getChapterCount() - 1L
                && localPositionRange2.paragraph == Long.MAX_VALUE
                && localPositionRange2.pageOffset == -1L) {
            return true;
        }
        this.enqueueAnchor((Tile) localPositionRange2);
        localPositionRange2.awaitReady();
        return this.isAtEnd(localPositionRange2);
    }

    @Override
    public boolean enqueueAnchor(Tile paramAbstractTiledRange) {
        assert isOwnerThread();
        assert paramAbstractTiledRange != null;
        assert paramAbstractTiledRange.isValid();
        if (!paramAbstractTiledRange.isValid()) {
            return false;
        }
        if (paramAbstractTiledRange.isBounded()) {
            return true;
        }
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            ChapterSpan localChapterSpan = (ChapterSpan) paramAbstractTiledRange;
            LayoutTask localDocument1 = localChapterSpan.getTrailing().getOwner();

            synchronized (this) {
                // Detached tasks have been retired by the worker and take no more requests; the
                // check and the add happen under the same lock as the retirement.
                if (!localDocument1.attached)
                    return false;
                localDocument1.addRequest(localChapterSpan, null);
            }
        }
        if (paramAbstractTiledRange instanceof PositionRange) {
            PositionRange localPositionRange = (PositionRange) paramAbstractTiledRange;
            LayoutTask localDocument3 = localPositionRange.getOwner();

            synchronized (this) {
                if (!localDocument3.attached)
                    return false;
                localDocument3.addRequest(localPositionRange, null);
            }
        }
        return true;
    }

    @Override
    public PageDrawable createTask(BookRange paramAbstractTiledRange, StyleConfig paramAbstractBookStyle) {
        assert isOwnerThread();
        assert paramAbstractTiledRange != null;
        BookSettings localBookSettings = paramAbstractBookStyle == null ? this.getStyle() : (BookSettings) paramAbstractBookStyle;
        this.enqueueAnchor((Tile) paramAbstractTiledRange);
        LayoutTask localDocument = this.lastTask();
        if (paramAbstractTiledRange instanceof ChapterSpan) {
            ChapterSpan localChapterSpan = (ChapterSpan) paramAbstractTiledRange;
            return new SpreadPage(localDocument, localChapterSpan, this.toc, localBookSettings, this.layoutHelper, this);
        }
        if (paramAbstractTiledRange instanceof PositionRange) {
            PositionRange localPositionRange = (PositionRange) paramAbstractTiledRange;
            return new ChapterPage(localDocument, localPositionRange, this.toc, localBookSettings, this.layoutHelper, this);
        }
        return null;
    }

    @Override
    public SearchResult search(TilePage paramPortionOfBook, String paramString, int paramInt) {
        TilePage localTilePage = paramPortionOfBook;
        assert isOwnerThread();
        if (!awaitBookLoaded()) {
            SearchResult localSearchResult = new SearchResult();
            localSearchResult.items = new SearchItem[0];
            localSearchResult.query = "";
            return localSearchResult;
        }
        if (localTilePage == null) {
            localTilePage = createPosition(0L, 0L, 0L);
        }
        EpubUtils.resolveBoundary(this.book, localTilePage);
        return this.startSearch(localTilePage, paramString, paramInt);
    }

    @Override
    public SearchResult searchMore(SearchResult paramSearchResult, int paramInt) {
        assert isOwnerThread();
        assert paramSearchResult != null;
        if (!awaitBookLoaded()) {
            SearchResult localSearchResult = new SearchResult();
            localSearchResult.items = new SearchItem[0];
            localSearchResult.query = "";
            return localSearchResult;
        }
        if (paramSearchResult.items.length < 1) {
            SearchResult localSearchResult = new SearchResult();
            localSearchResult.items = new SearchItem[0];
            localSearchResult.query = paramSearchResult.query;
            return localSearchResult;
        }
        return startSearch(paramSearchResult.items[paramSearchResult.items.length - 1].range.getMax(), paramSearchResult.query, paramInt);
    }

    /**
     * Pages created by createTask report to this book, which forwards the events to pageListeners.
     */
    @Override
    public void onPageOpened(Document paramDocument, PageDrawable paramAbstractPageDrawable) {
        fireEventStart(paramAbstractPageDrawable);
    }

    @Override
    public void onPageClosed(Document paramDocument, PageDrawable paramAbstractPageDrawable) {
        fireEventEnd(paramAbstractPageDrawable);
    }

    /**
     * Runs a search on the executor. Each step asks the library for one match starting at the
     * previous match's end, stopping after maxResults steps, when fewer than two positions come
     * back, or when the task is stopped. Matches whose text is empty are skipped but still use up
     * a step, so maxResults 3 with one empty match gives at most 2 items.
     */
    private BackgroundTask startSearch(final TilePage startPosition, final String keyword, final int maxResults) {
        assert startPosition != null;

        BackgroundTask localBackgroundTask1 = new BackgroundTask() {
            @Override
            public void run() {
                ArrayList<SearchItem> localArrayList = new ArrayList<>(maxResults);
                QzFlowPosition localQzFlowPosition1 = ((BookPosition) startPosition).toFlowPosition(PagedBook.this.book);

                for (int i = 0; i < maxResults; i++) {
                    QzFlowPosition[] arrayOfQzFlowPosition = PagedBook.this.book.findTextInBook(localQzFlowPosition1, keyword, 1);
                    // A stopped task returns without publishing, so no result event is fired for
                    // it.
                    if (stopped)
                        return;
                    assert arrayOfQzFlowPosition != null;
                    if (arrayOfQzFlowPosition.length < 2) {
                        break;
                    }

                    // The next search starts at the end of this match, so consecutive matches
                    // never overlap.
                    localQzFlowPosition1 = arrayOfQzFlowPosition[1];
                    SearchItem localSearchItem = new SearchItem();
                    QzFlowPosition p1 = arrayOfQzFlowPosition[0];
                    QzFlowPosition p2 = arrayOfQzFlowPosition[1];

                    BookPosition l1 = (BookPosition) PagedBook.createPosition(p1.mChapterIndex,
                            p1.mParaIndex, p1.mAtomIndex);
                    BookPosition l2 = (BookPosition) PagedBook.createPosition(p2.mChapterIndex,
                            p2.mParaIndex, p2.mAtomIndex);

                    localSearchItem.range = PagedBook.this.createSelectionRange(l1, l2);
                    String str = PagedBook.this.book.getChapterTextOfRange(p1, p2);
                    if (!TextUtils.isEmpty(str)) {
                        localSearchItem.text = str;
                        localSearchItem.startOffset = 0;
                        localSearchItem.endOffset = str.length();
                        localArrayList.add(localSearchItem);
                    }
                }
                // The task object itself is the published result; items are set just before
                // posting it.
                this.items = localArrayList.toArray(new SearchItem[0]);
                PagedBook.this.fireLayoutChanged(this);
            }
        };

        localBackgroundTask1.query = keyword;
        executor.execute(localBackgroundTask1);
        return localBackgroundTask1;
    }

    // Worker thread: answers the queued page requests of the oldest layout task
    // and drops that task once a newer one is waiting and nothing is left to do.
    private void layoutLoop() {
        while (true) {
            try {
                // While the opener is in seekWithin the wait times out after 10 ms so the loop
                // keeps checking; otherwise it blocks until the opener releases a permit.
                if (this.polling) {
                    this.workPermits.tryAcquire(10L, TimeUnit.MILLISECONDS);
                } else {
                    this.workPermits.acquireUninterruptibly();
                }
            } catch (InterruptedException e) {
                assert false;
            }
            boolean bool1;
            LayoutTask localDocument1;
            // Takes the served task and whether a newer one waits as one snapshot under the queue
            // lock.
            synchronized (this) {
                localDocument1 = this.tasks.getFirst();
                bool1 = this.tasks.size() > 1;
            }
            // A task is inactive until the opener has prepared its arrays, so its requests cannot
            // be answered yet.
            if (!localDocument1.active)
                continue;

            Request localRequest = null;
            boolean bool2;
            // Requests are checked in queue order and the scan stops at the first target that is
            // not ready, so later requests never overtake it. Cancelled targets are dropped with a
            // callback; located ones are taken; others are tried with tryLocate and left in place
            // when that fails. At most one request is handled per pass.
            synchronized (localDocument1) {
                Iterator<Request> localIterator = localDocument1.requests.iterator();
                while (localIterator.hasNext()) {
                    Request request = localIterator.next();
                    assert request != null;
                    assert request.target != null;
                    if (!request.target.isReady())
                        break;
                    if (request.target.isCancelled()) {
                        localIterator.remove();
                        if (request.listener != null)
                            request.listener.onCancelled(request.target);
                        continue;
                    }
                    if (request.target.isLocated()) {
                        localIterator.remove();
                    } else {
                        if (!this.tryLocate(request))
                            continue;
                        localIterator.remove();
                    }
                    localRequest = request;
                    break;
                }
                // Recorded under the task's lock for the retirement decision below.
                bool2 = localDocument1.requests.size() > 0;
            }
            if (localRequest != null) {
                // An unbound range gets its bounds from the located target. Start and end flags
                // produce marker positions (paragraph Long.MIN_VALUE in chapter 0, or
                // Long.MAX_VALUE in the target chapter); otherwise the real bounds of the page are
                // read. Owner and page index are stored on both ends so queryRangeOffset can
                // answer from them without a request.
                if (!localRequest.range.isBounded()) {
                    BookPosition start;
                    BookPosition end;
                    if (localRequest.target.atStart) {
                        start = (BookPosition) createPosition(0L, Long.MIN_VALUE, 0L);
                        start.owner = localDocument1;
                        start.pageIndex = localRequest.target.pageIndex;
                        end = (BookPosition) createPosition(0L, Long.MIN_VALUE, 0L);
                        end.owner = localDocument1;
                        end.pageIndex = localRequest.target.pageIndex;
                    } else if (localRequest.target.atEnd) {
                        start = (BookPosition) createPosition(localRequest.target.chapterIndex, Long.MAX_VALUE, 0L);
                        start.owner = localDocument1;
                        start.pageIndex = localRequest.target.pageIndex;
                        end = (BookPosition) createPosition(localRequest.target.chapterIndex, Long.MAX_VALUE, 0L);
                        end.owner = localDocument1;
                        end.pageIndex = localRequest.target.pageIndex;
                    } else {
                        QzFlowPosition begin = new QzFlowPosition();
                        QzFlowPosition finish = new QzFlowPosition();
                        EpubUtils.getPageBounds(this.book, localRequest.target.chapterIndex, localRequest.target.pageIndex, begin, finish);
                        start = (BookPosition) createPosition(begin.mChapterIndex, begin.mParaIndex, begin.mAtomIndex);
                        start.owner = localDocument1;
                        start.pageIndex = localRequest.target.pageIndex;
                        end = (BookPosition) createPosition(finish.mChapterIndex, finish.mParaIndex, finish.mAtomIndex);
                        end.owner = localDocument1;
                        end.pageIndex = localRequest.target.pageIndex;
                    }
                    localRequest.range.setBounds(start, end);
                }
                // The listener runs only after the bounds are set, so it sees a bounded range.
                if (localRequest.listener != null) {
                    localRequest.listener.onLocated(localRequest.target);
                }
            }
            // The served task is retired only when a newer one waits, its queue is empty, nothing
            // was handled this pass and no page still references it. nextRequest is checked again
            // under the queue lock in case a request arrived meanwhile. Retiring detaches the
            // task, drains leftover permits and wakes the opener for the next task; if the next
            // task is terminal the worker ends.
            if (bool1 && !bool2 && localRequest == null && localDocument1.getRefCount() == 0) {
                synchronized (this) {
                    if (localDocument1.nextRequest() == null) {
                        localDocument1.attached = false;
                        this.tasks.removeFirst();
                        this.workPermits.drainPermits();
                        this.jobAvailable.release();
                        if (this.tasks.getFirst().terminal)
                            return;
                    }
                }
            }
        }
    }

    // Opener thread: loads the book, then prepares each new layout task and
    // serves its requests until a terminal task arrives.
    private void openBook() {
        // On success the opener posts the progress and opened events, opens the latch and only
        // then starts the worker; book and chapterCount are already set by loadBook at this point.
        if (this.loadBook()) {
            this.fireProgress(chapterCount);
            this.fireOpened();
            this.loadedLatch.countDown();
            this.workerThread.start();
            // Every font known to FontsManager is registered with the library by file name and
            // folder before any task is configured.
            for (FontsManager.FontFile paramFontFile : FontsManager.getInstance().getFontFiles()) {
                EpubLibHolder.getInstance().getEpubLib().registerFont(paramFontFile.getFile().getName(), paramFontFile.getFile().getParent());
                Log.e("font", "param1:" + paramFontFile.getFile().getName() + ";param2:" + paramFontFile.getFile().getParent());
            }
            // The task served in the previous pass; comparing it with the current first task
            // detects that the worker retired one.
            LayoutTask localDocument0 = null;
            while (true) {
                boolean bool2;
                LayoutTask localDocument1;
                boolean bool5;
                synchronized (this) {
                    // The queue is read under its lock; a terminal first task ends the loop.
                    bool2 = this.tasks.size() > 1;
                    localDocument1 = this.tasks.getFirst();
                    if (localDocument1.terminal)
                        break;
                    // A new first task is prepared here: the previous one is deactivated, fonts,
                    // sizes and spacing are pushed to the library, parsed pages are cleared, and
                    // fresh per-chapter state arrays are created before the task is marked active
                    // and current.
                    if (localDocument0 != localDocument1) {
                        assert !localDocument1.active;
                        if (localDocument0 != null)
                            localDocument0.active = false;
                        QzEpubLib lib = EpubLibHolder.getInstance().getEpubLib();
                        assert lib != null;
                        assert localDocument1.getBookSettings().fonts != null;
                        // A non-empty font path selects the settings' font as the default;
                        // otherwise the book's default font is used.
                        if (!TextUtils.isEmpty(localDocument1.getBookSettings().fontPath)) {
                            String fontName = localDocument1.getBookSettings().fontName;
                            lib.setDefaultFont(localDocument1.getBookSettings().fontName, 134);
                        } else {
                            this.defaultFont.getName();
                            lib.setDefaultFont(this.defaultFont.getName(), 134);
                        }
                        assert this.book != null;
                        this.book.setBodyFontSize(localDocument1.getBookSettings().bodyFontSize);
                        // A negative extra line gap means the book's own styles are used and the
                        // spacing settings are not applied.
                        if (localDocument1.getBookSettings().lineGapPlus < 0.0) {
                            EpubLibHolder.getInstance().getEpubLib().setUseBookStyle(true);
                        } else {
                            EpubLibHolder.getInstance().getEpubLib().setUseBookStyle(false);
                            this.book.setLineGap(0.4000000059604645);
                            this.book.setLineGapPlus(localDocument1.getBookSettings().lineGapPlus);
                            this.book.setParaSpacing(localDocument1.getBookSettings().paraSpacing);
                            this.book.setFirstLineIndent(localDocument1.getBookSettings().firstLineIndent);
                        }
                        this.book.clearAllParsedPages();
                        localDocument1.pageOffsets = new long[(int) this.chapterCount][];
                        localDocument1.states = new LayoutTask.ChapterState[(int) this.chapterCount];
                        // Every chapter starts as not typeset, so each one is parsed again under
                        // the new settings when it is needed.
                        Arrays.fill(localDocument1.states, LayoutTask.ChapterState.NOT_TYPESETTED);
                        // -1 tells listeners the page count is unknown until typesetNext finishes
                        // counting.
                        this.firePagesChanged(-1L);
                        localDocument1.active = true;
                        this.currentTask = localDocument1;
                        this.typesetChapters = 0L;
                        FileBookSource localFileBookSource;
                        // A sorted file source is handled once per change: the loader receives the
                        // new chapter list, the flag is cleared, and stored offsets are fetched,
                        // falling back to the previous task's offsets. This path skips applyLayout
                        // for the pass.
                        if (this.source instanceof FileBookSource
                                && (localFileBookSource = (FileBookSource) this.source).settings.sorted) {
                            this.layoutProvider.setSource(localFileBookSource.settings);
                            localFileBookSource.settings.sorted = false;
                            String[] uris = localFileBookSource.settings.toStringArray();
                            long[][] offsets = this.layoutProvider.getPageOffsets(this, localFileBookSource, localDocument1.getBookSettings());
                            if (offsets == null && localDocument0 != null) {
                                offsets = localDocument0.pageOffsets;
                            }
                            // Uris come in pairs per chapter; a changed second entry redirects the chapter.
                            for (int i = 0; i < uris.length; i += 2) {
                                long chapter = i / 2;
                                // Only a pair whose first entry is unchanged is checked; a
                                // redirected chapter also loses its stored offsets so they are not
                                // reused.
                                if (this.chapterUris[i].equals(uris[i])) {
                                    if (!this.chapterUris[i + 1].equals(uris[i + 1])) {
                                        this.book.redirectChapter(uris[i], uris[i + 1]);
                                        this.book.clearChapterData(chapter);
                                        if (offsets != null) {
                                            offsets[(int) chapter] = null;
                                        }
                                    }
                                }
                            }
                            this.chapterUris = uris;
                            if (offsets != null) {
                                localDocument1.pageOffsets = offsets;
                            }
                            bool5 = false;
                        } else {
                            bool5 = true;
                        }
                        // The device size is updated after every task switch from the newly
                        // current task's page size.
                        EpubLibHolder.getInstance().setDeviceSize(this.currentTask.getBookSettings().pageWidth,
                                this.currentTask.getBookSettings().pageHeight);
                    } else {
                        // Same task as last pass: nothing is reconfigured and applyLayout is not
                        // repeated.
                        localDocument1 = localDocument0;
                        bool5 = false;
                    }
                }
                // Runs outside the lock because it may call the loader and typeset a chapter.
                if (bool5)
                    this.applyLayout(localDocument1);
                // While seekWithin typesets chapters, polling makes the worker check every 10 ms;
                // the permits before and after ensure the worker runs at both ends of the search.
                Request localRequest = localDocument1.nextRequest();
                if (localRequest != null) {
                    this.polling = true;
                    this.workPermits.release();
                    this.seekWithin(localRequest, localDocument1);
                    this.polling = false;
                    this.workPermits.release();
                }
                // With no request, the worker is nudged and one chapter is typeset per pass. The
                // opener blocks on jobAvailable only when three things hold: no newer task is
                // queued, layoutHelper.isBusy() is true (no tile waits to be loaded), and
                // typesetNext has no chapter left. seekTo, cancel and a worker retirement release it.
                if (localRequest == null) {
                    this.workPermits.release();
                    if (!bool2 && this.layoutHelper.isBusy() && !this.typesetNext(localDocument1, true)) {
                        this.jobAvailable.acquireUninterruptibly();
                    }
                }
                localDocument0 = localDocument1;
            }
            // Reached only through a terminal task: the book is closed after pending searches end,
            // then listeners are told.
            this.releaseBook();
            this.fireClosed();
            return;
        }
        // Failure path: cancelled makes later awaitBookLoaded calls return false at once, and the
        // latch frees threads already waiting; the worker is never started.
        this.cancelled = true;
        this.fireLoadFailed();
        this.loadedLatch.countDown();
        this.layoutHelper.shutdown();
    }

    /**
     * Installs page offsets stored by the loader for these settings, then recounts with false so
     * finishing the count does not hand the same offsets back to loadPages.
     */
    private void applyLayout(LayoutTask document1) {
        BookLoader localBookLoader = this.layoutProvider;
        if (localBookLoader != null) {
            long[][] offsets = localBookLoader.getPageOffsets(this, this.source, document1.getBookSettings());
            if (offsets != null) {
                document1.pageOffsets = offsets;
                this.typesetNext(document1, false);
            }
        }
    }

    // Typesets one more chapter; returns true while chapters are still left that it can typeset.
    private boolean typesetNext(LayoutTask paramDocument, boolean paramBoolean) {
        // The flag decides whether completing the count passes the offsets to the loader. Returns
        // false immediately when every chapter is already counted.
        assert paramDocument != null;
        assert this.chapterCount >= 0L;
        long l3 = this.typesetChapters;
        long l2 = this.chapterCount;
        if (l3 == l2)
            return false;

        // Scanning down from the last chapter, this picks the highest chapter that has no page
        // count yet and whose predecessor has one, or that is chapter 0. With chapters 0 and 1
        // counted out of 5, chapters 4 and 3 are passed over and chapter 2 is typeset. Such a
        // chapter exists whenever any chapter is uncounted, so each call makes progress unless the
        // layout has no page box (the seed task, before the view has its size).
        while (true) {
            l2 -= 1L;
            if (l2 < 0L)
                break;
            if (this.getTypesetPageCount(l2) < 0L && (l2 == 0L || this.getTypesetPageCount(l2 - 1L) >= 0L)) {
                this.typesetChapter(l2, paramDocument.getBookSettings());
                break;
            }
        }
        // The total is recounted from scratch because typesetChapter may add nothing (empty page
        // box) and installed offsets can count several chapters at once.
        long totalL = 0L;
        for (long l4 = 0L; l4 < this.chapterCount; l4 += 1L) {
            if (this.getTypesetPageCount(l4) >= 0L)
                totalL += 1L;
        }

        // No chapter counted: nothing is left to do until new settings come.
        if (totalL == l3)
            return false;
        // Once every chapter is counted, the task's id becomes the total page count. Example:
        // chapters of 10, 12 and 8 pages give 30, which is also sent to listeners as the new page
        // count.
        this.typesetChapters = totalL;
        if (this.typesetChapters == this.chapterCount) {
            int i3 = 0;
            for (long l4 = 0L; l4 < this.chapterCount; l4 += 1L) {
                assert this.getTypesetPageCount(l4) >= 0L;
                i3 = (int) (i3 + this.getTypesetPageCount(l4));
            }
            paramDocument.setId(i3);
            BookLoader localBookLoader2 = this.layoutProvider;
            if (localBookLoader2 != null && paramBoolean) {
                localBookLoader2.loadPages(this, this.source, paramDocument.getBookSettings(), paramDocument.pageOffsets);
            }
            this.firePagesChanged(i3);
            this.fireProgressChanged();
            return false;
        }
        this.fireProgressChanged();
        return true;
    }

    /**
     * Typesets whatever chapters are needed to reach the request's target, then locates it. For an
     * unbound range it finds the page of the base position in its chapter, adds the page offset
     * and walks chapters forward or backward until the sum covers the target; a bounded range only
     * needs its own chapter. If locating still fails, the target is clamped to the first or last
     * non-empty page.
     */
    private void seekWithin(Request request, LayoutTask document) {
        assert request != null;
        assert document != null;
        assert this.chapterCount > 0L;
        // An anchored range needs its chapter typeset before computeBounds can turn the anchor
        // into a paragraph and atom.
        if (!request.range.isBounded() && !TextUtils.isEmpty(request.range.anchor)) {
            this.typesetChapter(request.range.chapter, document.getBookSettings());
        }
        long[] bounds = this.computeBounds(request);
        long n = bounds[0];
        long v2 = bounds[1];
        long s9 = bounds[2];
        long f4 = bounds[3];
        if (!request.range.isBounded()) {
            this.typesetChapter(n, document.getBookSettings());
            long i5;
            // Long.MAX_VALUE stands for one page past the chapter's end and Long.MIN_VALUE for one
            // page before its start; a plain paragraph and atom are searched page by page.
            if (v2 == Long.MAX_VALUE) {
                i5 = this.getTypesetPageCount(n);
            } else if (v2 == Long.MIN_VALUE) {
                i5 = -1L;
            } else if (v2 != 0L || s9 != 0L) {
                i5 = 0L;
                while (true) {
                    QzePage page = this.book.getPageOfChapterEx(n, i5);
                    assert page != null;
                    // A missing or disabled page ends the scan at page 0 instead of failing.
                    if (page == null || !page.isEnable()) {
                        i5 = 0L;
                        break;
                    }
                    QzFlowPosition first = new QzFlowPosition(n, v2, s9);
                    QzFlowPosition begin = new QzFlowPosition();
                    QzFlowPosition tail = new QzFlowPosition();
                    page.getBeginPosition(begin);
                    page.getEndPosition(tail);
                    assert begin.mChapterIndex == tail.mChapterIndex;
                    assert begin.mChapterIndex == n;
                    if (EpubUtils.isWithinRange(first, begin, tail)) {
                        break;
                    }
                    i5 += 1L;
                }
            } else {
                i5 = 0L;
            }

            // Example forward walk: base chapter 2 has 6 pages, the position is on page 3 and the
            // offset is 5, so the target is 8; chapter 2 brings the sum to 6, chapter 3 with 4
            // pages brings it to 10, and 8 < 10 stops there (page 2 of chapter 3).
            long l52 = i5 + f4;
            if (l52 >= 0L) {
                long p = 0L;
                for (; n < this.chapterCount; n += 1L) {
                    long count = this.getTypesetPageCount(n);
                    if (count < 0L) {
                        this.typesetChapter(n, document.getBookSettings());
                        count = this.getTypesetPageCount(n);
                    }
                    p += count;
                    if (l52 < p) {
                        this.typesetChapter(n, document.getBookSettings());
                        break;
                    }
                }
            } else {
                // Example backward walk: a target of -3 with 5 pages in the previous chapter stops
                // there, since 3 <= 5; tryLocate then picks page 5 - 3 = 2 of that chapter.
                long p = 0L;
                for (long previous = n - 1L; previous >= 0L; previous -= 1L) {
                    long count = this.getTypesetPageCount(previous);
                    if (count < 0L) {
                        this.typesetChapter(previous, document.getBookSettings());
                        count = this.getTypesetPageCount(previous);
                    }
                    p += count;
                    if (Math.abs(l52) <= p) {
                        this.typesetChapter(previous, document.getBookSettings());
                        break;
                    }
                }
            }
        } else {
            this.typesetChapter(request.range.getStart().getChapter(), document.getBookSettings());
        }

        if (this.tryLocate(request)) {
            return;
        }
        // The target lies outside the book: clamp to the last or first non-empty page.
        if (f4 > 0L || f4 == 0L && v2 == Long.MAX_VALUE) {
            long m = this.chapterCount;
            while (true) {
                m -= 1L;
                if (m < 0L)
                    break;
                this.typesetChapter(m, document.getBookSettings());
                long count = this.getTypesetPageCount(m);
                if (count > 0L) {
                    // The flag makes the worker give the range marker bounds instead of reading
                    // real page bounds.
                    request.target.atEnd = true;
                    request.target.chapterIndex = m;
                    request.target.pageIndex = count - 1L;
                    request.target.commit();
                    return;
                }
            }
        } else {
            for (long m = 0L; m < this.chapterCount; m += 1L) {
                this.typesetChapter(m, document.getBookSettings());
                if (this.getTypesetPageCount(m) > 0L) {
                    request.target.atStart = true;
                    request.target.chapterIndex = m;
                    request.target.pageIndex = 0L;
                    request.target.commit();
                    return;
                }
            }
        }
        assert false;
    }

    /**
     * Answers a request only from pages that already exist: returns true after committing the
     * chapter and page to the target, false when more typesetting is needed. An anchored range
     * first needs its chapter started and at least one page loaded.
     */
    private boolean tryLocate(Request request) {
        if (!TextUtils.isEmpty(request.range.anchor)) {
            if ((int) request.range.chapter < 0)
                return false;
            if (this.currentTask.states[(int) request.range.chapter] == LayoutTask.ChapterState.NOT_TYPESETTED)
                return false;
            if (this.getLoadedPageCount(request.range.chapter) < 1L)
                return false;
        }
        long[] arrayOfLong = this.computeBounds(request);
        long m = arrayOfLong[0];
        long v3 = arrayOfLong[1];
        long atom = arrayOfLong[2];
        long v4 = arrayOfLong[3];
        // A bounded range is found by scanning the pages of its start chapter for the one
        // containing its start; an empty range or running past the last page gives false.
        if (request.range.isBounded()) {
            BookPosition target = request.range.getStart();
            if (request.range.isEmpty())
                return false;
            long n = 0L;
            while (true) {
                QzePage page = this.book.getPageOfChapterEx(target.getChapter(), n);
                if (page == null)
                    return false;
                QzFlowPosition v7 = new QzFlowPosition(target.toFlowPosition(this.book));
                QzFlowPosition begin = new QzFlowPosition();
                QzFlowPosition end = new QzFlowPosition();
                page.getBeginPosition(begin);
                page.getEndPosition(end);
                assert begin.mChapterIndex == end.mChapterIndex;
                assert begin.mChapterIndex == target.getChapter();
                if (EpubUtils.isWithinRange(v7, begin, end)) {
                    request.target.chapterIndex = target.getChapter();
                    request.target.pageIndex = n;
                    request.target.commit();
                    return true;
                }
                n += 1L;
            }
        }
        // Same page arithmetic as seekWithin, except that any missing data returns false instead
        // of being typeset or defaulted.
        assert request.range.getOwner().active;
        if (m >= 0L && m < this.chapterCount) {
            long n;
            // The end marker needs the chapter's full count, so an uncounted chapter cannot answer
            // yet.
            if (v3 == Long.MAX_VALUE) {
                if (this.getTypesetPageCount(m) < 0L)
                    return false;
                n = this.getTypesetPageCount(m);
            } else if (v3 == Long.MIN_VALUE) {
                n = -1L;
            } else if (v3 != 0L || atom != 0L) {
                n = 0L;
                while (true) {
                    QzePage page = this.book.getPageOfChapterEx(m, n);
                    if (page == null || !page.isEnable())
                        return false;
                    QzFlowPosition position = new QzFlowPosition(m, v3, atom);
                    QzFlowPosition begin = new QzFlowPosition();
                    QzFlowPosition end = new QzFlowPosition();
                    page.getBeginPosition(begin);
                    page.getEndPosition(end);
                    assert begin.mChapterIndex == end.mChapterIndex;
                    assert begin.mChapterIndex == m;
                    if (EpubUtils.isWithinRange(position, begin, end)) {
                        break;
                    }
                    n += 1L;
                }
            } else {
                n = 0L;
            }
            // Walks forward adding counts of counted chapters. The target must also fall within
            // pages already loaded, so a chapter still being typeset can answer early. Example:
            // target 8, first chapter counted at 6 pages, next chapter typesetting with 3 pages
            // loaded, so 8 < 6 + 3 gives page 2 of it; with 2 loaded it returns false.
            long l5 = n + v4;
            if (l5 >= 0L) {
                long l6 = 0L;
                while (m < this.chapterCount) {
                    long count = this.getTypesetPageCount(m);
                    if (count >= 0L) {
                        long l7 = count + l6;
                        if (l5 < l7) {
                            if (l5 < this.getLoadedPageCount(m) + l6) {
                                request.target.chapterIndex = m;
                                request.target.pageIndex = l5 - l6;
                                request.target.commit();
                                return true;
                            }
                            return false;
                        }
                        m += 1L;
                        l6 = l7;
                        continue;
                    }
                    if (l5 < this.getLoadedPageCount(m) + l6) {
                        request.target.chapterIndex = m;
                        request.target.pageIndex = l5 - l6;
                        request.target.commit();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            // Walking backward requires every chapter passed to be counted, since the page is
            // measured from the end of the sum.
            long l6 = 0L;
            for (long l7 = m - 1L; l7 >= 0L; l7 -= 1L) {
                long count = this.getTypesetPageCount(l7);
                if (count < 0L)
                    return false;
                long abs = Math.abs(l5);
                l6 += count;
                if (abs <= l6) {
                    long loaded = this.getLoadedPageCount(l7);
                    // Offset from the start of the chapter reached: with 5 pages summed and a
                    // target of -3, page 2.
                    long l8 = l6 + l5;
                    if (l8 < loaded) {
                        request.target.chapterIndex = l7;
                        request.target.pageIndex = l8;
                        request.target.commit();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Parses one chapter of the current task with the given settings and records the start of each
     * page. Out-of-range chapters and already typeset ones are skipped. The state is TYPESETTING
     * during parsing, which lets getLoadedPageCount report pages as the library produces them.
     */
    private void typesetChapter(long paramLong, StuffingsBook localDocument) {
        if (paramLong >= 0L && paramLong < this.chapterCount) {
            LayoutTask.ChapterState[] arrayOfChapterState = this.currentTask.states;
            int i1 = (int) paramLong;
            if (arrayOfChapterState[i1] == LayoutTask.ChapterState.TYPESETTED) {
                return;
            }
            this.currentTask.states[i1] = LayoutTask.ChapterState.TYPESETTING;
            Rect localRect = localDocument.getPaddingRect();
            QzeParserOption localQzeParserOption = new QzeParserOption();
            localQzeParserOption.mPageBox = new QzBox();
            localQzeParserOption.mPageBox.mX0 = 0.0F;
            localQzeParserOption.mPageBox.mY0 = 0.0F;
            localQzeParserOption.mPageBox.mX1 = localDocument.pageWidth;
            localQzeParserOption.mPageBox.mY1 = localDocument.pageHeight;
            localQzeParserOption.mPaddingBox = new QzBox();
            localQzeParserOption.mPaddingBox.mX0 = localRect.left;
            localQzeParserOption.mPaddingBox.mY0 = localRect.top;
            // The padding box is the page box inset by the settings' padding rectangle on each
            // side.
            localQzeParserOption.mPaddingBox.mX1 = localDocument.pageWidth - localRect.right;
            localQzeParserOption.mPaddingBox.mY1 = localDocument.pageHeight - localRect.bottom;
            localQzeParserOption.mPageTableMode = 1;
            localQzeParserOption.mChapterIndex = paramLong;

            boolean containsKey = localDocument.stuffings.containsKey(paramLong);
            // Chapters absent from the stuffings map get 0.
            localQzeParserOption.mStuffings = containsKey ? localDocument.stuffings.get(Long.valueOf(paramLong)).intValue() : 0;
            localQzeParserOption.print();
            // A zero-width or zero-height page box, such as the seed task before a page size is
            // known, stops here without parsing.
            if (localQzeParserOption.mPageBox.toRect().isEmpty()) {
                return;
            }
            this.book.parseContent(localQzeParserOption);
            long[] arrayOfLong = new long[(int) this.book.getPageCountOfChapter(paramLong)];
            for (int i = 0; i < arrayOfLong.length; i++) {
                QzFlowPosition localQzFlowPosition2 = new QzFlowPosition();
                QzFlowPosition localQzFlowPosition3 = new QzFlowPosition();
                EpubUtils.getPageBounds(this.book, paramLong, i, localQzFlowPosition2, localQzFlowPosition3);
                // Page start packed as paragraph index (high 32 bits) and atom index (low bits).
                arrayOfLong[i] = localQzFlowPosition2.mParaIndex << 32 | localQzFlowPosition2.mAtomIndex;
                if (i == arrayOfLong.length - 1) {
                    this.totalPages += localQzFlowPosition3.mParaIndex + 1L;
                }
            }
            // Offsets are stored before the state flips to TYPESETTED, so readers that see the new
            // state find the array in place; listeners then receive the chapter and its page
            // count.
            this.currentTask.pageOffsets[i1] = arrayOfLong;
            this.currentTask.states[i1] = LayoutTask.ChapterState.TYPESETTED;
            this.fireRangeChanged(paramLong, this.currentTask.pageOffsets[i1].length);
        }
    }

    // Returns {chapter, paragraph, atom, page offset} of the request, clamped to the book.
    private long[] computeBounds(Request request) {
        // Starting point comes from a bounded base range (page offset made relative to the base's
        // offset, e.g. 5 - 3 = 2), else from an anchor resolved in its chapter, else from the
        // range's own fields. A negative chapter becomes the start marker of chapter 0, a chapter
        // past the end becomes the end marker of the last chapter, and a position at or beyond the
        // end of a typeset chapter's last page is moved to that page's start.
        long l1 = request.range.chapter;
        long l2 = request.range.paragraph;
        long l3 = request.range.atom;
        long l4 = request.range.pageOffset;
        PositionRange baseRange = request.range.baseRange;
        long atom = 0L;
        if (baseRange != null && request.range.baseRange.isBounded()) {
            BookPosition start = request.range.baseRange.getStart();
            l1 = start.getChapter();
            l2 = start.getParagraph();
            l3 = start.getAtom();
            l4 -= request.range.baseRange.pageOffset;
        } else if (!TextUtils.isEmpty(request.range.anchor)) {
            assert this.currentTask.states[(int) l1] == LayoutTask.ChapterState.TYPESETTED || this.getLoadedPageCount(l1) > 0L;
            QzFlowPosition flowPosition = this.book.getFlowPosition(l1, request.range.anchor);
            l2 = flowPosition.mParaIndex;
            l3 = flowPosition.mAtomIndex;
        } else {
            assert request.range.baseRange == null || request.range.baseRange.getOwner() == request.range.getOwner();
        }
        if (l1 < 0L) {
            assert false;
            l2 = Long.MIN_VALUE;
            l1 = 0L;
        } else {
            long count = this.chapterCount;
            if (l1 >= count) {
                l1 = this.getChapterCount() - 1L;
                l2 = Long.MAX_VALUE;
            } else if ((l1 != count - 1L || l2 != Long.MAX_VALUE)
                    && this.currentTask.states[(int) l1] == LayoutTask.ChapterState.TYPESETTED
                    && this.book.getPageCountOfChapter(l1) > 0L) {
                QzFlowPosition begin = new QzFlowPosition();
                QzFlowPosition end = new QzFlowPosition();
                EpubUtils.getPageBounds(this.book, l1, this.book.getPageCountOfChapter(l1) - 1L, begin, end);
                if (l2 > end.mParaIndex || l2 == end.mParaIndex && l3 >= end.mAtomIndex) {
                    l2 = begin.mParaIndex;
                    atom = begin.mAtomIndex;
                } else {
                    atom = l3;
                }
            } else {
                atom = l3;
            }
        }
        return new long[]{l1, l2, atom, l4};
    }

    /**
     * 0 for a chapter never started, the library's live count while it is being typeset, and the
     * stored offset count once done.
     */
    private long getLoadedPageCount(final long chapter) {
        final LayoutTask.ChapterState available = this.currentTask.states[(int) chapter];
        if (available == LayoutTask.ChapterState.NOT_TYPESETTED) {
            return 0L;
        }
        if (available == LayoutTask.ChapterState.TYPESETTING) {
            return this.book.getPageCountOfChapter(chapter);
        }
        return this.currentTask.pageOffsets[(int) chapter].length;
    }

    /**
     * A negative value means the chapter has no page count yet in the current task.
     */
    private long getTypesetPageCount(long chapter) {
        return this.currentTask.getPageCountOf(chapter);
    }

    /**
     * The lock keeps the read consistent with queue changes on the other threads.
     */
    private LayoutTask lastTask() {
        synchronized (this) {
            LayoutTask localDocument = this.tasks.getLast();
            assert localDocument != null;
            return localDocument;
        }
    }

    /**
     * Fast path once the book is set. A cancelled book returns false without waiting; otherwise
     * the caller blocks until the opener finishes loading, successfully or not, and the result
     * tells which.
     */
    private boolean awaitBookLoaded() {
        if (this.book != null) {
            return true;
        }
        if (this.cancelled) {
            return false;
        }
        try {
            this.loadedLatch.await();
        } catch (Exception localException2) {
            assert false;
        }
        return this.book != null;
    }

    private boolean loadBook() {
        // The book field is set before the chapter check, so a book with no chapters counts as a
        // failed load with chapterCount left at -1.
        BookResult localBookResult = EpubUtils.openBook(this.bookPath, this.source);
        if (localBookResult.book == null) {
            return false;
        }
        this.book = localBookResult.book;
        this.chapterUris = localBookResult.paths;
        this.book.prepareParseContent2(0L);
        if (this.book.getChapterCount() <= 0L) {
            return false;
        }
        this.chapterCount = this.book.getChapterCount();
        this.chapterLayouts = new PageInfo[(int) this.chapterCount][];
        for (int l2 = 0; l2 < this.chapterCount; l2++) {
            this.totalSize += Math.max(0L, this.book.getChapterSize(l2));
        }

        // A file source supplies its own chapter list, giving one TOC root per chapter titled from
        // it; other sources use the library's TOC.
        if (this.source instanceof FileBookSource) {
            ChapterInfo[] chapters = ((FileBookSource) this.source).settings.toArray();
            TocEntry[] tocEntries = new TocEntry[chapters.length];
            for (int i1 = 0; i1 < tocEntries.length; i1++) {
                tocEntries[i1] = new TocEntry();
                tocEntries[i1].mChapterIndex = i1;
                tocEntries[i1].mTitle = chapters[i1].getTitle();
            }
            this.toc.setTocItems(tocEntries);
        } else {
            this.toc.loadToc(this.book);
        }
        return true;
    }

    private void releaseBook() {
        assert this.book != null;
        // Searches read the book, so the executor is shut down and awaited (in 60-second waits,
        // repeated until it ends) before the book is closed.
        this.executor.shutdown();
        try {
            boolean terminated;
            do {
                terminated = this.executor.awaitTermination(60L, TimeUnit.SECONDS);
            } while (!terminated);
        } catch (InterruptedException localInterruptedException) {
            assert false;
        }
        this.layoutHelper.shutdown();
        this.book.close();
    }

    private long queryRangeOffset(final PositionRange paramPositionRange) {
        // A bounded range from the newest task already holds its page index, set by the worker.
        if (paramPositionRange.isBounded() && paramPositionRange.getStart().owner == lastTask()) {
            return paramPositionRange.getStart().pageIndex;
        }
        // While a newer layout waits behind the served one, a page of the served layout answers in
        // it: the newer one is served only after those pages let go of the older, which a main
        // thread waiting here never lets them do (a font size change would hang).
        boolean newerWaiting;
        synchronized (this) {
            newerWaiting = this.tasks.size() > 1;
        }
        if (paramPositionRange.isBounded() && newerWaiting) {
            return paramPositionRange.getStart().pageIndex;
        }

        // Otherwise a request is added to the newest task and the caller blocks until the worker
        // reports it located, then reads the page index from the returned target.
        final CountDownLatch latch = new CountDownLatch(1);
        PageTarget localObject = lastTask().addRequest(paramPositionRange, new PageTargetListener() {
            @Override
            public void onLocated(PageTarget located) {
                latch.countDown();
            }

            @Override
            public void onCancelled(PageTarget dropped) {
            }
        });

        try {
            latch.await();
            return localObject.pageIndex;
        } catch (Exception localException) {
            assert false;
            return -1L;
        }
    }

    /**
     * The opened, closed and load-failed events are posted even after cancellation; the other
     * events below check cancelled when they run on the main thread and are dropped if it is set.
     */
    private void fireOpened() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (BookListener localBookListener : listeners) {
                    assert localBookListener != null;
                    localBookListener.onLoaded(PagedBook.this);
                }
            }
        });
    }

    private void fireClosed() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (BookListener localBookListener : listeners) {
                    assert localBookListener != null;
                    localBookListener.onClosed(PagedBook.this);
                }
            }
        });
    }

    private void fireLoadFailed() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (BookListener localBookListener : listeners) {
                    assert localBookListener != null;
                    localBookListener.onLoadFailed(PagedBook.this);
                }
            }
        });
    }

    /**
     * Only listeners that are PositionCallback receive it; openBook sends the chapter count once
     * after loading.
     */
    private void fireProgress(final long paramLong) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (BookListener localBookListener : listeners) {
                    if (!(localBookListener instanceof PositionCallback))
                        continue;
                    PositionCallback localPositionCallback = (PositionCallback) localBookListener;
                    assert localPositionCallback != null;
                    localPositionCallback.seekToChapter(PagedBook.this, paramLong);
                }
            }
        });
    }

    /**
     * Sent after each chapter is typeset, with the chapter index and its page count, to
     * PositionCallback listeners only.
     */
    private void fireRangeChanged(final long paramLong1, final long paramLong2) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (BookListener localBookListener : listeners) {
                    if (!(localBookListener instanceof PositionCallback))
                        continue;
                    PositionCallback localPositionCallback = (PositionCallback) localBookListener;
                    assert localPositionCallback != null;
                    localPositionCallback.seekToPosition(PagedBook.this, paramLong1, paramLong2);
                }
            }
        });
    }

    /**
     * Progress is computed when the event runs on the main thread, not when it is posted, so it
     * reflects the latest count.
     */
    private void fireProgressChanged() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (BookListener localBookListener : listeners) {
                    localBookListener.onProgress(PagedBook.this, getProgress());
                }
            }
        });
    }

    private void firePagesChanged(final long paramLong) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (BookListener localBookListener : listeners) {
                    localBookListener.onPagesChanged(PagedBook.this, paramLong);
                }
            }
        });
    }

    /**
     * Delivers a finished search to every listener as onSearchResult.
     */
    private void fireLayoutChanged(final SearchResult paramSearchResult) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (BookListener localBookListener : listeners) {
                    assert localBookListener != null;
                    localBookListener.onSearchResult(PagedBook.this, paramSearchResult);
                }
            }
        });
    }

    private void fireEventStart(final PageDrawable paramAbstractPageDrawable) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (PageDrawableListener localPageDrawableListener : pageListeners) {
                    assert localPageDrawableListener != null;
                    localPageDrawableListener.onPageOpened(PagedBook.this, paramAbstractPageDrawable);
                }
            }
        });
    }

    private void fireEventEnd(final PageDrawable paramAbstractPageDrawable) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                for (PageDrawableListener localPageDrawableListener : pageListeners) {
                    assert localPageDrawableListener != null;
                    localPageDrawableListener.onPageClosed(PagedBook.this, paramAbstractPageDrawable);
                }
            }
        });
    }

    /**
     * Copies the generic settings into a fresh layout object and queues it through seekTo, which
     * ignores settings equal to the newest task's.
     */
    @Override
    public void setSettings(com.syteria.reader.domain.book.BookSettings settings) {
        StuffingsBook layout = new StuffingsBook();
        settings.applyTo(layout);
        seekTo(layout);
    }

    @Override
    public String getText(Segment segment) {
        // Only a position pair has text; other segments and an unloaded book give an empty string.
        if (!awaitBookLoaded() || !(segment instanceof PositionPair))
            return "";
        PositionPair pair = (PositionPair) segment;
        return this.book.getChapterTextOfRange(pair.getStart().toFlowPosition(this.book), pair.getEnd().toFlowPosition(this.book));
    }

    /** Hands the current layout's page offsets to the loader once they are complete (once per layout). */
    @Override
    public void save() {
        // Requires the newest task to be the active one with its total page count set; savedTask
        // makes repeated calls for the same task do nothing.
        LayoutTask task = lastTask();
        if (this.layoutProvider != null && task.active && task.getId() >= 0 && task != this.savedTask) {
            this.savedTask = task;
            this.layoutProvider.loadPages(this, this.source, task.getBookSettings(), task.pageOffsets);
        }
    }

    /**
     * Last task whose offsets save handed to the loader.
     */
    private LayoutTask savedTask;

    @Override
    public void awaitReady() {
        // Returns once loading has ended, whether or not the book opened.
        assert isOwnerThread();
        awaitBookLoaded();
    }
}
