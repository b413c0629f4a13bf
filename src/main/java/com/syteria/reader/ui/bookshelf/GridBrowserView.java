package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.EventTracker;
import com.syteria.reader.common.AnimationUtils2;
import com.syteria.reader.domain.book.BrowserClient;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.ProgressListener;
import com.syteria.reader.ui.general.PicView;
import com.syteria.reader.ui.general.QzLabelView;
import com.syteria.reader.ui.general.drag.DragAdapter;
import com.syteria.reader.ui.general.drag.DragController;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.DropTarget;
import com.syteria.reader.ui.general.expandable.ToolView;
import com.syteria.reader.ui.general.expandable.ViewMode;
import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GridBrowserView extends BooksBrowserView {

    /**
     * Stays null until the first refresh(); getItemsCount() reports 0 until then.
     */
    private List<BookReadProgress> books;
    private DragHatGridView gridView;
    private CategoryExpandView expandView;

    private boolean categoryExpanded = false;
    /**
     * The adapter is built during field initialisation, while books is still null. The real list
     * arrives later through setItems().
     */
    private BookshelfAdapter gridAdapter = new BookshelfAdapter(books, getContext()) {

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            return GridBrowserView.this.getEmptyView();
        }

    };

    /**
     * Runs when a dragged item is dropped on the tool view. Only a Book starts the delete dialog.
     */
    private final ToolView.HitListener deleteListener = new ToolView.HitListener() {

        @Override
        public void onHit(Object object, final Runnable completionCallback, Runnable finishedCallback) {
            EventTracker.getInstance().logEventWithValue("V2_SHELF_DELETEBOOK", "FromGrid");
            final DropTarget dropTarget = (DropTarget) object;
            Object obj = dropTarget.getTag();
            if (obj != null && obj instanceof Book) {
                List<BookReadProgress> bookList = new ArrayList<BookReadProgress>();
                bookList.add((Book) obj);

                repository.showDeleteItemsDialog(getContext(), bookList, new ProgressListener() {

                    public void onStateChanged(boolean cancel) {
                        // When the dialog is cancelled or batch mode is on, the grid reloads at
                        // once and completion is posted. Otherwise the item's animation plays
                        // first, and the reload follows it.
                        if (cancel || repository.isShowLocalBooks()) {
                            refresh();
                            post(completionCallback);
                        } else {
                            View view = dropTarget.getView();
                            if (view != null && view instanceof BookView) {
                                ((BookView) view).showDownloadAnimation(BookStateProvider.BookStateType.DOWNLOAD, new Runnable() {

                                    @Override
                                    public void run() {
                                        if (completionCallback != null) {
                                            completionCallback.run();
                                        }
                                        refresh();
                                    }
                                });
                            } else {
                                post(completionCallback);
                            }
                        }
                    }

                    // Abort signals finishedCallback, not completionCallback, so the drag side can
                    // tell the two outcomes apart.
                    public void onChanged() {
                        post(finishedCallback);
                    }
                });
            } else if (obj != null && obj instanceof BookCategory) {
            }
        }
    };

    /**
     * Ids whose buy tag must be refreshed when the purchase page is closed.
     */
    private HashSet<String> pendingIds = new HashSet<String>();
    /**
     * -1 means no item; the buy-tag callback then refreshes no item view.
     */
    private int selectedIndex = -1;

    public GridBrowserView(ComponentHost host) {
        super(host);
        gridAdapter.setAddButtonVisible(true);
        gridAdapter.setListener(new DragAdapter.DataListener() {

            @SuppressWarnings("unchecked")
            public void onItemReordered(List<?> list, Object item1, Object item2, int position) {
                repository.groupItems((List<BookReadProgress>) list, (BookReadProgress) item1, (BookReadProgress) item2, position);
                books = repository.loadShelfItems();
                gridAdapter.setItems(books);
            }

            public void onItemMoved(Object item, int itemIndex) {
                BookCategory defaultCategory = BookshelfManager.getInstance().getDefaultCategory();
                defaultCategory.moveItem((BookReadProgress) item, itemIndex);
            }

            @Override
            public void onItemsChanged(List<?> list) {
                BookCategory defaultCategory = BookshelfManager.getInstance().getDefaultCategory();
                repository.dissolveGroup(defaultCategory, false);
            }
        });

        gridView = new DragHatGridView(getContext());
        gridView.setAdapter(gridAdapter);
        gridView.setBackgroundColor(0xFFFFFFFF);
        gridView.setSeekEnabled(true);
        gridView.setVerticalSeekDrawable(getResources().getDrawable(R.drawable.general__shared__thumb_seek_vert));
        gridView.setRowSpacing(CommonUtils.dp2px(getContext(), 10.0f));

        gridView.setNumColumns(BookshelfUtils.getColumnCount(getContext()));
        final View webViewContainer = View.inflate(getContext(), R.layout.webview_buy, null);
        RelativeLayout title = (RelativeLayout) webViewContainer.findViewById(R.id.LL_title);
        final ImageView closeGo = (ImageView) webViewContainer.findViewById(R.id.IV_back);
        final WebView webView = (WebView) webViewContainer.findViewById(R.id.WV_webview);
        final ProgressBar progressBar = (ProgressBar) webViewContainer.findViewById(R.id.progressBar1);
        QzLabelView tv = (QzLabelView) webViewContainer.findViewById(R.id.TV_name);
        webViewContainer.setVisibility(View.GONE);
        // An empty listener still makes the title clickable, so taps on it are consumed rather
        // than passed through.
        title.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            }
        });
        closeGo.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Loading a blank page stops the current page before the container is hidden.
                webView.loadUrl("about:blank");
                webViewContainer.setVisibility(View.GONE);
                // Each pending id gets one refresh request. The set is then cleared so a later
                // close does not repeat the requests.
                if (pendingIds.size() != 0) {
                    for (String id : pendingIds) {
                        BookshelfManager.getInstance().refreshBookBuyTag(id, new BookshelfManager.CompletionListener() {

                            @Override
                            public void onDone() {
                                if (selectedIndex != -1) {
                                    gridAdapter.refreshItemView((BookshelfItemView) gridView.getItemViewAt(selectedIndex));
                                }
                            }
                        });
                    }
                    pendingIds.clear();
                }
            }
        });
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        webView.requestFocus();
        ws.setSupportZoom(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        BrowserClient browserClient = new BrowserClient(getContext(), progressBar);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(browserClient);

        // Books open, placeholders start a local scan, categories expand in place; empty slots do
        // nothing.
        gridView.setOnItemClickListener(new HatGridView.OnItemClickListener() {

            @Override
            public void onItemClick(HatGridView parent, View view, final int index) {
                BookReadProgress item = (BookReadProgress) gridAdapter.getItem(index);
                if (item instanceof Book) {
                    Book book = (Book) item;
                    repository.openBookWithView(book, "Shelf", (PicView) ((BookView) view).getBookCoverView());
                } else if (item instanceof EmptyBookItem) {

                } else if (item instanceof PlaceholderBook) {
                    ManagedContextWrapper
                            .findHostContext(getContext())
                            .getComponent(BookshelfController2.class).scanLocalBooks();
                } else if (item instanceof BookCategory) {
                    BookCategory bookCategory = (BookCategory) item;
                    showCategoryExpand(bookCategory, index);
                }
            }

        });

        gridView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {

            @Override
            public void onItemLongPress(HatGridView parent, View view, int index) {
                // Only draggable views start a drag. startDrag() still returns early while the
                // controller is disabled, such as when a category is expanded.
                if (((DragItem) view).isDraggable()) {
                    Object dragObj = gridView.getItem(index);
                    startDrag(gridView, view, dragObj, index);
                }
            }

        });

        addView(gridView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // Integer division comes first, so a 1080 x 1920 display gives a 810 x 1440 centred
        // window.
        addView(webViewContainer, new FrameLayout.LayoutParams(width / 4 * 3, height / 4 * 3, Gravity.CENTER));

        ManagedContextWrapper.findHostContext(getContext()).getComponent(BookshelfController2.class).scanLocalBooks();

    }

    @Override
    public void refresh() {
        books = repository.loadShelfItems();
        // The add item is hidden when the shelf is null or empty.
        if (books == null || books.size() == 0) {
            gridAdapter.setAddButtonVisible(false);
        }
        else {
            gridAdapter.setAddButtonVisible(true);
        }
        if (categoryExpanded && expandView != null) {
            expandView.reload();
        }
        gridAdapter.setItems(books);

        if (categoryExpanded && expandView != null) {
            expandView.reload();
        }
        super.refresh();
    }

    @Override
    public int getItemsCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public HatGridView getContentView() {
        return gridView;
    }

    /**
     * Returns true only when an expanded category was open, and collapses it as a side effect.
     */
    @Override
    public boolean isEditing() {
        if (categoryExpanded) {
            gridView.hideExpandView();
            categoryExpanded = false;
            return true;
        }
        return false;
    }

    @Override
    public void onTargetChanged(DropTarget dropTarget) {
        super.onTargetChanged(dropTarget);
        fadeAddBooks(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Columns are recomputed only when the width changes; height-only changes keep the current
        // layout.
        if (w != oldw) {
            gridView.setNumColumns(BookshelfUtils.getColumnCount(getContext()));
        }
    }

    private void startDrag(DragHatGridView gridView, View view, Object dragData, int itemIndex) {
        DragController dc = getDragController();
        if (!dc.canStartDrag()) {
            return;
        }

        // Dropping on the tool view during this drag goes to deleteListener.
        if (toolView != null) {
            toolView.setHitListener(deleteListener);
        }

        fadeAddBooks(false);

        // The drag is confined to this view's screen rectangle, with the grid acting as both
        // source and drop listener.
        dc.setVisibleBounds(CommonUtils.getViewScreenRect(this));
        dc.setDragSource((DragController.DragSource) gridView);
        dc.addHandler((DragController.DragHandler) gridView);
        dc.addHandler(this);
        dc.setItems(gridView.getDragItems());
        dc.startDrag(view, (DragItem) view, dragData, itemIndex);

        showToolAtFront();

    }

    /**
     * Opens the category's contents beneath the tapped cell. Grid dragging stays disabled until
     * the panel collapses or an item is dragged out of it.
     */
    private void showCategoryExpand(final BookCategory category, final int position) {
        expandView = new CategoryExpandView(getContext(), category, new CategoryExpandView.ExpandListener() {

            public void onItemClick(BookReadProgress item, View view, int index) {
                repository.openBookWithView((Book) item, "Shelf", (PicView) ((BookView) view).getBookCoverView());
            }

            public void onCancel() {
                isEditing();
            }

            @Override
            public void onDrop(DropTarget dropTarget, BookReadProgress item) {
                // A non-null item is moved out of the category into the default category before
                // the group is dissolved.
                if (item != null) {
                    BookshelfManager.getInstance().moveBooksToCategory(new Book[] { (Book) item },
                            BookshelfManager.getInstance().getDefaultCategory());
                    repository.dissolveGroup(category, false);
                }
                gridView.hideExpandView();
                categoryExpanded = false;
                // The same drag then carries on in the main grid. Region, source and listener are
                // switched back to the grid, and the drag is re-enabled because opening the
                // category disabled it.
                int insertIndex = gridView.updateDragItem(dropTarget.getTag());
                DragController dc = getDragController();
                dc.setVisibleBounds(CommonUtils.getViewScreenRect(gridView));
                dc.setDragSource((DragController.DragSource) gridView);
                dc.addHandler((DragController.DragHandler) gridView);
                dc.clearItems();
                dc.setDropEnabled(true);
                dc.setTarget(new DropTarget(null, dropTarget.getTag(), insertIndex, dropTarget.isEnabled()));
            }
        });

        expandView.setViewMode(ViewMode.Normal);

        DragController dc = getDragController();
        dc.setDropEnabled(false);
        expandView.setDragController(dc);

        CategoryExpandHeaderView header = new CategoryExpandHeaderView(getContext(), category,
                new CategoryExpandHeaderView.HeaderListener() {

                    public void onRename(BookCategory category, String newName) {
                        if (repository.acquireBusy()) {
                            BookshelfManager.getInstance().renameCategory(category, newName);
                            repository.dissolveGroup(category, true);
                            repository.releaseBusy();
                        }
                    }

                    public void onToggle() {
                        isEditing();
                    }
                });

        TextView mask = new TextView(getContext());
        mask.setBackgroundColor(getContext().getResources().getColor(R.color.general__shared__000000b2));

        // The panel takes 65% of the screen height; 1920 px gives 1248.
        int contentHeight = Math.round(CommonUtils.getScreenHeight(getContext()) * 0.65f);

        gridView.showExpandView(position, expandView, contentHeight, header, mask, null, new Runnable() {

            // Runs on collapse: re-enables dragging and the shelf header, drops the panel
            // reference and notifies the repository.
            public void run() {
                getDragController().setDropEnabled(true);
                expandView = null;
                repository.onCategoryCollapsed();
                ManagedContextWrapper
                        .findHostContext(getContext())
                        .getComponent(BookshelfController2.class).setHeaderEnabled(true);
            }
        });

        // The header is disabled while a category is open and re-enabled by the collapse callback.
        categoryExpanded = true;
        repository.onCategoryExpanded();
        ManagedContextWrapper
                .findHostContext(getContext())
                .getComponent(BookshelfController2.class).setHeaderEnabled(false);

    }

    private void fadeAddBooks(boolean fadeOut) {
        // Tells the adapter whether a drag is in progress, then animates every AddBookView over
        // 200 ms.
        gridAdapter.setAddButtonVisible(fadeOut);
        for (final DragItem item : gridView.getDragItems()) {
            if (item instanceof AddBookView) {
                float from = 1;
                float to = 0;
                if (fadeOut) {
                    from = 0;
                    to = 1;
                }
                AnimationUtils2.alphaAnimate((AddBookView) item, from, to, 200, false, null);
            }
        }
    }

}
