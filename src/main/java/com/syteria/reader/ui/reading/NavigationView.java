/*
 * Builds the navigation drawer for the reading screen. It is a vertical layout with a scrollable
 * grid list, a three-tab bar used as the grid's brim (table of contents, bookmarks, notes) and an
 * export button below. Choosing a tab swaps one of three adapters into the same grid, and tapping
 * a row closes the drawer and moves the reader to that chapter or annotation. refresh() must run
 * before the contents list has rows: it recolors everything from the document's style, flattens
 * the table of contents once into the shared contents list, finds the current chapter and reloads
 * the bookmark and note lists. While attached, every annotation change on the book calls refresh()
 * again, and touches pass through an optional gesture detector that can take them away from the
 * list.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.BaseGridAdapter;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.HatGridView;
import com.syteria.core.ui.TabBarView;
import com.syteria.core.ui.MediaController;
import com.syteria.kernel.QzUtils;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TocNavigator;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.epub.PagedBook;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Bookmark;
import com.syteria.reader.domain.bookshelf.CommentColorPicker;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.general.QzLabelView;
import com.syteria.reader.ui.general.QzTextView;
import com.syteria.reader.ui.general.UiUtils;
import com.syteria.reader.ui.general.VerticalLineDrawable;
import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class NavigationView extends LinearLayout {
    /**
     * Source of the book, document, settings and page numbers, and the target of every jump made
     * from the lists.
     */
    private final ReadingFeature controller;
    /**
     * Receives long presses and export requests; the handlers below call it directly.
     */
    private final NavigationListener listener;

    private final HatGridView gridView;
    private final NavigationTabBarView tabBar; //导航的tab栏
    private final TextView exportButton;

    /**
     * The three adapters are created once and reused; switching tabs means installing a different
     * one in the grid.
     */
    private final TocAdapter tocAdapter = new TocAdapter();
    private final BookmarkAdapter bookmarkAdapter = new BookmarkAdapter();
    private final NoteAdapter noteAdapter = new NoteAdapter();

    /**
     * Orders annotations by start position only and returns 0 for equal starts; Collections.sort
     * is stable, so annotations with the same start keep the order the book returned them in.
     */
    private final Comparator<Annotation> positionComparator = new Comparator<Annotation>() {
        @Override
        public int compare(Annotation a1, Annotation a2) {
            if (a1.getStart().isAfter(a2.getStart())) {
                return 1;
            } else if (a1.getStart().isBefore(a2.getStart())) {
                return -1;
            } else {
                return 0;
            }
        }
    };
    private MediaController gestureDetector;
    /**
     * Flattened pre-order copy of the table of contents. The first refresh() builds it and later
     * calls keep it. It is null until then, so the TOC adapter reports zero rows. Its indexes are
     * the TOC grid's row numbers.
     */
    private ArrayList<TocNode> contents = null;
    /**
     * Row of the current chapter in contents, or -1 when indexOf finds no match; callers check the
     * range before scrolling to it.
     */
    private int currentChapterIndex = 0;
    /**
     * Colors set by applyColors(); all zero until the first refresh().
     */
    private int textColor = 0;
    private int dividerColor = 0;
    private int noteColor = 0;

    /**
     * Copy of the first ACTION_DOWN seen while a gesture detector is set, used to build the cancel
     * event sent to the children; cleared on ACTION_UP.
     */
    private MotionEvent pendingEvent = null;
    private boolean gestureConsumed = false;
    /**
     * True while a delayed TOC redraw is scheduled, so all rows with unresolved page locations
     * share one redraw instead of scheduling one each.
     */
    private boolean refreshPending = false;

    public NavigationView(Context context, AttributeSet attr, final ReadingFeature controller,
                          final NavigationListener navListener) {
        super(context, attr);

        this.controller = controller;
        this.listener = navListener;

        setOrientation(VERTICAL);

        gridView = new HatGridView(context);
        gridView.setSeekEnabled(true);
        gridView.setAdapter(tocAdapter);
        tocAdapter.notifyDataChanged();
        gridView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView gridView, View view, int item) {
                // The installed adapter tells which tab is showing; rows of the bookmark and note
                // tabs are Annotations.
                if (NavigationView.this.gridView.getAdapter() == tocAdapter) {
                    controller.getBook();
                    controller.closeNavigation();
                    // With flag 2 the jump goes through setInitialTarget or the reading host,
                    // otherwise through jumpToToc. In both modes a disabled entry sends the reader
                    // to the end: the host's last item (count - 1) or the last page.
                    if (NavigationView.this.controller.hasFlag(2)) {
                        if (contents.get(item).isEnabled()) {
                            controller.setInitialTarget(contents.get(item).getPosition());
                        } else {
                            controller.getReadingHost().scrollTo(controller.getReadingHost().getCount() - 1, true);
                        }
                    } else {
                        if (contents.get(item).isEnabled()) {
                            controller.jumpToToc(contents.get(item));
                        } else {
                            controller.goToLastPage();
                        }
                    }
                } else {
                    // Annotation rows jump to the annotation's start position.
                    controller.closeNavigation();
                    controller.setInitialTarget(((Annotation) NavigationView.this.gridView.getAdapter().getItem(item)).getStart());
                }
            }
        });
        gridView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView gridView, View view, int item) {
                // The selected tab picks the long-press callback. Tab 1 passes the whole bookmark
                // list with the pressed bookmark, tab 2 the note list with the pressed note, and
                // the TOC tab (0) ignores long presses.
                switch (tabBar.getSelectedTabIndex()) {
                    case 1:
                        listener.onBookmarkLongPress(bookmarkAdapter.items, (Bookmark) bookmarkAdapter.getItem(item));
                        break;
                    case 2:
                        listener.onNoteLongPress(noteAdapter.items,
                                (HighlightComment) noteAdapter.getItem(item));
                        break;
                }
            }
        });
        // The tab bar is 48 dp high and becomes the grid's brim instead of being added to this
        // layout directly.
        tabBar = new NavigationTabBarView(context, null);
        tabBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                CommonUtils.dp2px(context, 48.0f)));
        tabBar.setSelectionChangeListener(new TabBarView.SelectionChangeListener() {
            @Override
            public void onSelectionChanging(int i, int item, boolean byUser) {

            }

            @Override
            public void onSelectionChanged(int i, int item, boolean byUser) {
                // item is the new tab index, in the order the tabs are added below: 0 contents, 1
                // bookmarks, 2 notes. Each case installs its adapter and then notifies it so the
                // grid rebuilds its rows.
                switch (item) {
                    case 0:  //目录标签选择
                        gridView.setAdapter(tocAdapter);
                        tocAdapter.notifyDataChanged();
                        // Scrolls to the current chapter only when it was found; an index of -1
                        // from refresh() is skipped.
                        if (currentChapterIndex >= 0 && currentChapterIndex < gridView.getItemCount()) {
                            gridView.scrollToItem(currentChapterIndex);
                        }
                        exportButton.setVisibility(View.GONE);
                        break;
                    case 1:  //书签标签选择
                        gridView.setAdapter(bookmarkAdapter);
                        bookmarkAdapter.notifyDataChanged();
                        exportButton.setVisibility(View.GONE);
                        break;
                    case 2:  //批注标签选择
                        gridView.setAdapter(noteAdapter);
                        noteAdapter.notifyDataChanged();
                        exportButton.setVisibility(View.GONE);
                        break;
                }
            }
        });
        // Made before the tabs: adding the first tab selects it, and the listener hides this button.
        exportButton = (TextView) LayoutInflater.from(context).inflate(
                R.layout.reading__export_comments_view, this, false);
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export hands over the notes and their parallel chapter list exactly as the note
                // adapter last received them from reloadItems().
                listener.onExportNotes(noteAdapter.items, noteAdapter.chapters);
            }
        });
        exportButton.setVisibility(View.GONE);  //设置不可见的

        //对目录的标签栏数据进行赋值
        ((TextView) tabBar.addTab(R.layout.reading__navigation_tab_view)).setText(
                getResources().getString(R.string.reading__shared__toc));
        ((TextView) tabBar.addTab(R.layout.reading__navigation_tab_view)).setText(
                getResources().getString(R.string.reading__shared__bookmarks));
        ((TextView) tabBar.addTab(R.layout.reading__navigation_tab_view)).setText(
                getResources().getString(R.string.reading__shared__annotations));
        gridView.setBrimView(tabBar);


        // Zero height with weight 1 lets the grid take all the height the export button leaves.
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(exportButton);

        controller.addEventListener(new ReadingEventListener() {
            @Override
            public void onBrightnessChanged(ReadingFeature controller, float x) {
            }

            // A time tick renotifies whichever adapter is installed, so rows built from creation
            // times, such as the add-time labels, are rebuilt.
            @Override
            public void onTimeChanged(ReadingFeature controller, long time) {
                ((BaseGridAdapter) gridView.getAdapter()).notifyDataChanged();
            }

            @Override
            public void onRangeChanged(ReadingFeature controller, BookRange start, BookRange end) {
            }

            @Override
            public void onPageSizeChanged(ReadingFeature controller, int w, int h) {
            }
        });

        // With the host enabled, the grid gets 40 dp at the sides and 30 dp at top and bottom.
        // Otherwise it gets 15 dp at the sides and bottom and none on top. The tab bar's side
        // padding matches the grid's either way.
        if (ReaderEnvironment.getInstance().isHostEnabled()) {
            int hpadding = DensityUtil.dip2px(context, 40.0f);
            int vpadding = DensityUtil.dip2px(context, 30.0f);
            gridView.setContentPadding(hpadding, vpadding, hpadding, vpadding);
            tabBar.setPadding(hpadding, 0, hpadding, 0);
        } else {
            int hpadding = DensityUtil.dip2px(context, 15.0f);
            gridView.setContentPadding(hpadding, 0, hpadding, hpadding);
            tabBar.setPadding(hpadding, 0, hpadding, 0);
        }

    }

    /** The lists follow the book's bookmarks and notes while the drawer is in the window. */
    private final com.syteria.reader.domain.bookshelf.Book.AnnotationListener annotationsListener =
            new com.syteria.reader.domain.bookshelf.Book.AnnotationListener() {
                @Override
                public void onAnnotationsChanged(Annotation[] annotations) {
                    // Any annotation change reruns the whole refresh(), including colors and the
                    // current chapter, not only the two annotation lists.
                    refresh();
                }
            };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration on attach is paired with removal on detach, so book changes reach this view
        // only while it is in a window.
        controller.getBook().addAnnotationListener(annotationsListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.getBook().removeAnnotationListener(annotationsListener);
        super.onDetachedFromWindow();
    }

    public void refresh() {
        // This local shadows the field of the same name; the field changes only inside
        // applyColors().
        int textColor = 0;
        if (getDocument() instanceof PagedBook) {  //分页显示的书籍
            StyleConfig style = getDocument().getSettings();
            // In a paged book with flag 2, the drawer is forced to white text on black and the
            // style's colors are ignored.
            if (controller.hasFlag(2)) {
                applyColors(new ColorDrawable(Color.BLACK), Color.WHITE);  //黑底白字
            } else {
                // A nonzero style.left is used as the text color as is. When it is zero,
                // style.selected picks white with alpha round(scale × 255), so scale 0.5 gives
                // 128; otherwise the text is plain black.
                textColor = style.left;
                if (0 == textColor) {
                    if (style.selected) {
                        textColor = Color.argb(Math.round(style.scale * 255f), 0xFF, 0xFF, 0xFF);
                    } else {
                        textColor = Color.BLACK;
                    }
                }
                applyColors(style.background, textColor);
            }
        } else {  //非分页显示的书籍
            // Non-paged documents resolve the color the same way, with no flag 2 override.
            StyleConfig style = getDocument().getSettings();
            textColor = style.left;
            if (0 == textColor) {
                if (style.selected) {
                    textColor = Color.argb(Math.round(style.scale * 255f), 0xFF, 0xFF, 0xFF);
                } else {
                    textColor = Color.BLACK;
                }
            }
            applyColors(style.background, textColor);
        }

        // Built only on the first call; later refreshes reuse the same list, which keeps TOC row
        // indexes stable.
        if (null == contents) {
            contents = new ArrayList<TocNode>();
            buildContents(contents);
        }

        TocNode tocNow = null;
        // With flag 2 the current chapter comes from the reading host's current range, otherwise
        // from the controller's current position.
        if (controller.hasFlag(2)) {
            tocNow = getContentTable().findByType(controller.getReadingHost().getCurrentRange());
        } else {
            tocNow = getContentTable().findByType(controller.getCurrentPosition());
        }
        // If findByType returns null or a node not in contents, indexOf yields -1.
        currentChapterIndex = contents.indexOf(tocNow);

        // The TOC is redrawn and scrolled here only while its adapter is installed; the other two
        // lists are rebuilt by reloadItems() just after.
        if (gridView.getAdapter() == tocAdapter) {
            tocAdapter.notifyDataChanged();
            if (currentChapterIndex >= 0 && currentChapterIndex < gridView.getItemCount()) {
                gridView.scrollToItem(currentChapterIndex);
            }
        }

        reloadItems();

        // With flag 2 the tab bar is hidden and tab 0 selected, so only the table of contents can
        // be reached.
        if (controller.hasFlag(2)) {
            tabBar.setVisibility(View.GONE);
            tabBar.selectTab(0);
        } else {
            tabBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits the book's annotations into bookmarks and highlight comments and ignores any other
     * kind. It sorts each list by start and builds a parallel chapter list in which chapters[i] is
     * the TOC node found for item i's start. Both lists must keep the same length and order,
     * because ItemAdapter reads them with the same row index and compares neighbouring chapters to
     * place chapter headers.
     */
    public void reloadItems() {
        Annotation[] annotations = controller.getBook().getAnnotations();

        List<Annotation> bookmarkList = new LinkedList<Annotation>();
        List<Annotation> noteList = new LinkedList<Annotation>();
        for (Annotation anno : annotations) {
            if (anno instanceof Bookmark) {
                bookmarkList.add((Bookmark) anno);
            } else if (anno instanceof HighlightComment) {
                noteList.add((HighlightComment) anno);
            }
        }
        Collections.sort(bookmarkList, positionComparator);
        List<TocNode> chapters = new LinkedList<TocNode>();
        for (int i = 0; i < bookmarkList.size(); i++) {
            chapters.add(getContentTable().findByType(
                    ((Bookmark) bookmarkList.get(i)).getStart()));
        }
        // setData also notifies the adapter, so a visible bookmark list updates at once.
        bookmarkAdapter.setData(bookmarkList, chapters);

        Collections.sort(noteList, positionComparator);
        chapters = new LinkedList<TocNode>();
        for (int i = 0; i < noteList.size(); i++) {
            chapters.add(getContentTable().findByType(((HighlightComment) noteList.get(i)).getStart()));
        }
        noteAdapter.setData(noteList, chapters);
    }

    /**
     * May be null; then touches go straight to the normal dispatch.
     */
    public void setViewGestureDetector(MediaController gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (null != gestureDetector) {
            // The detector sees every event before the children do.
            gestureDetector.onTouch(this, ev);
            // Only the first ACTION_DOWN of a gesture is copied, since pendingEvent stays set
            // until ACTION_UP.
            if (null == pendingEvent && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pendingEvent = MotionEvent.obtain(ev);
            }

            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                pendingEvent = null;
                gestureConsumed = false;
            }

            // Once the detector reports a capture, the saved down event is replayed to the
            // children as ACTION_CANCEL so the list drops any press or pending click. The event is
            // then consumed here and never reaches them.
            gestureConsumed = gestureDetector.isCaptured();
            if (gestureConsumed) {
                if (pendingEvent != null) {
                    MotionEvent cancel = MotionEvent.obtainNoHistory(pendingEvent);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        // The background is stretched to the view's full size before each draw, whatever bounds
        // the drawable last held.
        Drawable background = getBackground();
        if (null != background) {
            background.setBounds(0, 0, getWidth(), getHeight());
        }

        super.draw(canvas);
    }

    /**
     * Installs the background and derives two colors from textColor. dividerColor keeps its RGB at
     * alpha round(0.2 × 255) = 51 and noteColor at round(0.3 × 255) = 77, so black text gives
     * 0x33000000 and 0x4D000000. A null background becomes white. Otherwise mutate() keeps later
     * changes to the drawable from reaching other drawables built from the same state.
     */
    private void applyColors(Drawable bg, int textColor) {
        setBackgroundDrawable(null == bg ? new ColorDrawable(Color.WHITE) : bg.mutate());

        this.textColor = textColor;
        dividerColor = Color.argb(Math.round(0.2f * 255f), Color.red(textColor),
                Color.green(textColor), Color.blue(textColor));
        noteColor = Color.argb(Math.round(0.3f * 255f), Color.red(textColor),
                Color.green(textColor), Color.blue(textColor));

        ((TextView) exportButton).setTextColor(noteColor);
        tabBar.setBorderColor(dividerColor);
        // Tab labels use the full text color, while the bar's border uses the fainter divider
        // color.
        for (int i = 0; i < tabBar.getTabCount(); ++i) {
            ((TextView) tabBar.getTabView(i)).setTextColor(this.textColor);
        }
    }

    /**
     * 构建目录数据的相关信息
     */
    private void buildContents(ArrayList<TocNode> contents) {  //构建目录信息
        // Each root is appended with its whole subtree into the contents field, roots in the order
        // getRoots() returns them.
        TocNode[] roots = getContentTable().getRoots();
        for (TocNode root : roots) {
            addChapter(this.contents, root);
        }
    }

    /**
     * Pre-order walk: a node is added before its children, so a chapter's subsections follow it
     * directly in the list.
     */
    private void addChapter(ArrayList<TocNode> contents, TocNode p) {
        contents.add(p);
        for (TocNode c : p.getChildren()) {
            addChapter(contents, c);
        }
    }

    /**
     * Callbacks to the drawer's host. Long-press callbacks get the whole current list plus the
     * pressed item; export gets the note list with its parallel chapter list.
     */
    public static interface NavigationListener {
        public void onNoteLongPress(List<? extends Annotation> items, HighlightComment comment);

        public void onBookmarkLongPress(List<? extends Annotation> items, Bookmark bookmark);

        public void onExportNotes(List<? extends Annotation> items, List<TocNode> chapters);
    }

    private class TocAdapter extends HatGridView.GridItemAdapter {  // 目录列表项的适配器
        @Override
        public int getCount() {
            // Zero until refresh() builds contents; getItem assumes it has been built.
            return contents != null ? contents.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return contents.get(i);
        }

        @Override
        public View getItemView(int i, View view, ViewGroup parent) {
            // A supplied view is reused only when its id marks it as a TOC row; any other view is
            // replaced by a freshly inflated one.
            if (view == null || view.getId() != R.id.reading__toc_item_view__root) { //加载目录列表项的布局
                view = LayoutInflater.from(getContext()).inflate(R.layout.reading__toc_item_view, parent, false);
            }

            //赋值目录列表项
            QzLabelView title = (QzLabelView) view.findViewById(R.id.reading__toc_item_view__title); //目录的标题
            // Titles are converted with chs2chtText when the settings ask for traditional Chinese.
            title.setText(controller.getSettings().isTraditionalChinese() ? QzUtils.chs2chtText(contents.get(i).getTitle()) :
                    contents.get(i).getTitle());
            View divider = view.findViewById(R.id.reading__toc_item_view__divider); //目录项的边框线
            divider.setBackgroundColor(dividerColor);

            // hasPageNum stays false for non-paged documents, so page numbers appear only for
            // enabled entries of paged books.
            boolean hasPageNum = false;
            if (getDocument() instanceof PagedBook) {
                hasPageNum = contents.get(i).isEnabled();
                int startPage = contents.get(i).getStartPage();
                // getStartPage acts as an indent level here: the left padding is that value times
                // the title's text size, so 2 with a 30 px text size gives 60 px.
                if (startPage > 0) { //章节缩进
                    title.setPadding(startPage * (int) title.getTextSize(), 0, 0, 0);
                } else {
                    title.setPadding(0, 0, 0, 0);
                }

                // Enabled entries are dark orange when they are the current chapter and take the
                // text color otherwise; disabled entries are gray. In night mode both fixed colors
                // use alpha 51 instead of being opaque.
                if (contents.get(i).isEnabled()) {
                    if (i == currentChapterIndex) {
                        if (controller.isNightMode()) {
                            title.setTextColor(Color.argb(51, 237, 108, 0));
                        } else {
                            title.setTextColor(Color.rgb(237, 108, 0));
                        }
                    } else {
                        title.setTextColor(textColor);
                    }
                } else {
                    if (controller.isNightMode()) {
                        title.setTextColor(Color.argb(51, 136, 136, 136));
                    } else {
                        title.setTextColor(Color.rgb(136, 136, 136));
                    }
                }
            } else {
                assert false;
            }

            QzLabelView page = (QzLabelView) view.findViewById(R.id.reading__toc_item_view__page_num); //目录的页码的显示
            // The page column needs both a known page count and an enabled entry; otherwise it is
            // hidden.
            if (controller.getPageCount() > 0 && hasPageNum) {
                page.setContentMode(QzLabelView.ContentMode.NUM);
                page.setTextColor(noteColor);

                if (getDocument() instanceof PagedBook) {
                    BookRange location = contents.get(i).getLocation();
                    // A bounded location maps straight to a page number. An unbounded one shows
                    // blank for now and is queued on the document as a Tile, to be filled in on a
                    // later redraw.
                    if (location.isBounded()) {
                        page.setText("" + controller.getPageNumber(location));
                    } else {
                        page.setText("");

                        getDocument().enqueueAnchor((Tile) location);

                        // All such rows share one scheduled redraw. After 500 ms an idle handler
                        // is queued on the current looper. When the queue goes idle it clears
                        // refreshPending and redraws the TOC rows. Returning false removes the
                        // handler after that one run, so any row still unbounded at the redraw
                        // schedules the next round.
                        if (!refreshPending) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                                        @Override
                                        public boolean queueIdle() {
                                            refreshPending = false;
                                            tocAdapter.notifyItemsChanged();
                                            return false;
                                        }
                                    });
                                }
                            }, 500L);

                            refreshPending = true;
                        }
                    }
                } else { //非分页书籍的章节页码
                    page.setText("" + controller.getPageNumber(contents.get(i).getPosition()));
                }

                page.setVisibility(View.VISIBLE);
            } else {
                page.setVisibility(View.GONE);
            }
            return view;
        }
    }

    private class BookmarkAdapter extends ItemAdapter {  // 书签列表项的适配器
        @Override
        public View getEmptyView(View view, ViewGroup parent) {
            View emptyView = LayoutInflater.from(getContext()).inflate( // 加载书签空的布局
                    R.layout.reading__bookmark_empty_view, parent, false);

            ((ImageView) emptyView.findViewById(R.id.reading__bookmark_empty_view__icon)).setColorFilter(
                    Color.argb((int) Math.round(0.1 * 255), Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)), PorterDuff.Mode.SRC_IN); //书签空图片
            ((TextView) emptyView.findViewById(R.id.reading__bookmark_empty_view__no_bookmark)).setTextColor(
                    Color.argb((int) Math.round(0.4 * 255), Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)));  //书签空的文字
            ((TextView) emptyView.findViewById(R.id.reading__bookmark_empty_view__hint)).setTextColor(
                    Color.argb((int) Math.round(0.4 * 255), Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)));  //书签提示文字

            return emptyView;
        }
    }

    private class NoteAdapter extends ItemAdapter {  // 批注列表项的适配器
        @Override
        public void notifyDataChanged() {
            super.notifyDataChanged();

            // The export button follows the note count only while the notes tab is selected; on
            // other tabs this leaves it untouched.
            if (tabBar.getSelectedTabIndex() == 2) {
                exportButton.setVisibility(getCount() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public View getEmptyView(View view, ViewGroup parent) {
            // Same empty-state coloring as the bookmark list, using the comment layout: icon at
            // alpha 26, labels at alpha 102.
            View emptyView = LayoutInflater.from(getContext()).inflate( // 加载批注空的布局
                    R.layout.reading__comment_empty_view, parent, false);

            ((ImageView) emptyView.findViewById(R.id.reading__comment_empty_view__icon)).setColorFilter(
                    Color.argb((int) Math.round(0.1 * 255), Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)), PorterDuff.Mode.SRC_IN);  //批注空图片
            ((TextView) emptyView.findViewById(R.id.reading__comment_empty_view__no_comment)).setTextColor(
                    Color.argb((int) Math.round(0.4 * 255), Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)));   // 批注的文字
            ((TextView) emptyView.findViewById(R.id.reading__comment_empty_view__hint)).setTextColor(
                    Color.argb((int) Math.round(0.4 * 255), Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)));   // 批注的提示文字

            return emptyView;
        }
    }

    /**
     * Shared base for the bookmark and note lists. It holds the sorted annotations and their
     * parallel chapter list from reloadItems(); both are null until the first setData(), and the
     * count is then zero.
     */
    private class ItemAdapter extends HatGridView.GridItemAdapter {
        protected List<? extends Annotation> items = null;
        protected List<TocNode> chapters = null;

        public void setData(List<? extends Annotation> items, List<TocNode> chapters) {
            // The lists are stored as passed; reloadItems() builds new ones on every call.
            this.items = items;
            this.chapters = chapters;
            notifyDataChanged();
        }

        @Override
        public int getCount() {
            return null == items ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return null == items ? null : items.get(i);
        }

        @Override
        public View getItemView(int i, View view, ViewGroup viewGroup) {
            // Rows that received a chapter header carry that header as their tag, so they are
            // never reused and a header cannot reappear above an unrelated row.
            if (view == null ||
                    view.getId() != R.id.reading__comment_item_view__root ||
                    view.getTag() != null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.reading__comment_item_view, viewGroup, false);  //加载comment对应的列表
            }

            Annotation anno = (Annotation) getItem(i);

            //赋值批注列表
            ImageView divider = (ImageView) view.findViewById(R.id.reading__comment_item_view__horz_divider);
            ImageView color = (ImageView) view.findViewById(R.id.reading__comment_item_view__color);
            TextView time = (TextView) view.findViewById(R.id.reading__comment_item_view__add_time);
            QzLabelView pageNum = (QzLabelView) view.findViewById(R.id.reading__comment_item_view__page_num);
            // The page number is written only when the controller knows a page count.
            if (controller.getPageCount() > 0) {
                pageNum.setContentMode(QzLabelView.ContentMode.NUM);
                pageNum.setTextColor(noteColor);
                pageNum.setText("" + controller.getPageNumber(anno.getStart()));
            }
            QzTextView sample = (QzTextView) view.findViewById(R.id.reading__comment_item_view__sample);
            sample.setUseBitmapCache(true);
            View note = view.findViewById(R.id.reading__comment_item_view__note);
            QzTextView mark = (QzTextView) view.findViewById(R.id.reading__comment_item_view__note_mark);
            ImageView vdiv = (ImageView) view.findViewById(R.id.reading__comment_item_view__vert_divider);
            QzTextView text = (QzTextView) view.findViewById(R.id.reading__comment_item_view__note_text);
            text.setUseBitmapCache(true);
            text.setUsePartialDraw(true);

            //添加章节的布局
            if (chapters.get(i) != null &&
                    (i == 0 || chapters.get(i) != chapters.get(i - 1)) &&
                    !TextUtils.isEmpty(chapters.get(i).getTitle())) {
                View chapter = View.inflate(getContext(), R.layout.reading__comment_splitter_view, null); //批注章节的布局源文件
                QzTextView chapterTitle = (QzTextView) chapter.findViewById(
                        R.id.reading__comment_splitter_view__chapter_name);
                chapterTitle.setChsToChtChars(controller.getSettings().isTraditionalChinese());
                ImageView left = (ImageView) chapter.findViewById(
                        R.id.reading__comment_splitter_view__left_divider);
                ImageView right = (ImageView) chapter.findViewById(
                        R.id.reading__comment_splitter_view__right_divider);
                chapterTitle.setText(chapters.get(i).getTitle());
                chapterTitle.setTextColor(noteColor);
                left.setImageDrawable(new DoubleLineDrawable());
                right.setImageDrawable(new DoubleLineDrawable());
                ((ViewGroup) view).addView(chapter, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                view.setTag(chapter);
            } else {
                divider.setImageDrawable(new DashedLineDrawable());
            }

            // The add time comes from the annotation's creation time and is rebuilt on each time
            // tick through the listener set up in the constructor.
            time.setText(UiUtils.getTimeAgo(getContext(), anno.getCreatedTime()));
            time.setTextColor(noteColor);

            sample.setText(anno.getContent());
            sample.setTextColor(textColor);
            sample.setChsToChtChars(controller.getSettings().isTraditionalChinese());

            // A highlight comment shows its color swatch, normalized by CommentColorPicker. When
            // its note text is non-empty, that text is shown beside a vertical divider. Bookmarks
            // hide both.
            if (anno instanceof HighlightComment) {
                HighlightComment comment = (HighlightComment) anno;

                Drawable colorDrawable = new ColorDrawable(CommentColorPicker.getInstance()
                        .normalizeColor(comment.getColor()));
                color.setImageDrawable(colorDrawable);
                color.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(comment.getNoteText())) {
                    note.setVisibility(View.VISIBLE);
                    vdiv.setImageDrawable(new VerticalLineDrawable(dividerColor));

                    ((TextView) mark).setTextColor(noteColor);
                    text.setText(comment.getNoteText());
                    text.setTextColor(noteColor);
                } else {
                    note.setVisibility(View.GONE);
                }
            } else {
                color.setVisibility(View.GONE);
                note.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Chapter-header rule made of two dashed lines: 2 px strokes, 2 px dashes and 2 px gaps. The
     * color is read from dividerColor at draw time, so a color change shows on the next redraw
     * without new drawables.
     */
    private class DoubleLineDrawable extends Drawable {
        private Paint paint = new Paint();

        public DoubleLineDrawable() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setPathEffect(new DashPathEffect(new float[]{2f, 2f}, 0));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();

            paint.setColor(dividerColor);
            // The lines sit 3 px above and below the vertical center and run from x = 0 to the
            // canvas width rather than the bounds; with bounds top 0 and bottom 6 they fall at y =
            // 0 and y = 6.
            canvas.drawLine(0, (bounds.top + bounds.bottom) / 2f - 3f,
                    canvas.getWidth(), (bounds.top + bounds.bottom) / 2f - 3f, paint);
            canvas.drawLine(0, (bounds.top + bounds.bottom) / 2f + 3f,
                    canvas.getWidth(), (bounds.top + bounds.bottom) / 2f + 3f, paint);
        }

        /**
         * Alpha and color filters are ignored; the color always comes from dividerColor.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public int getIntrinsicHeight() {
            // Reports 6 px of height to fit both lines, and at least 20 px of width.
            return 6;
        }

        @Override
        public int getMinimumHeight() {
            return 6;
        }

        @Override
        public int getMinimumWidth() {
            return 20;
        }
    }

    /**
     * Row separator: one dashed line with 2 px dashes and 2 px gaps through the vertical middle of
     * the bounds, reporting a 1 px height and colored from dividerColor at draw time.
     */
    private class DashedLineDrawable extends Drawable {
        private Paint paint = new Paint();

        public DashedLineDrawable() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setPathEffect(new DashPathEffect(new float[]{2f, 2f}, 0));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();

            paint.setColor(dividerColor);
            canvas.drawLine(bounds.left, (bounds.top + bounds.bottom) / 2f,
                    bounds.right, (bounds.top + bounds.bottom) / 2f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public int getIntrinsicHeight() {
            return 1;
        }

        @Override
        public int getMinimumHeight() {
            return 1;
        }
    }

    /**
     * Fetched from the controller on every call rather than cached, so each use sees the
     * controller's current document.
     */
    private com.syteria.reader.domain.book.Document getDocument() {
        return controller.getDocument();
    }

    private TocNavigator getContentTable() {
        return getDocument().getToc();
    }
}
