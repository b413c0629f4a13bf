/*
 * Provides the shared parts of a bookshelf screen: a header holding the recently-read strip, a
 * blurred banner of the first loaded book, an empty-state view, and a ToolView drop target for
 * removing books. Touch and key input goes first to a DragController built on the host's
 * BookshelfController, and this view is also one of that controller's drag handlers. A long press
 * on a recent cover starts a drag and shows the tool view. A drop onto the tool view opens the
 * controller's removal dialog, after which the strip's exit animation plays and the strip reloads.
 * Subclasses supply the grid, the item count and the editing state.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.ProgressListener;
import com.syteria.reader.ui.general.BlurredCoverView;
import com.syteria.reader.ui.general.BookCoverView;
import com.syteria.reader.ui.general.drag.DragController;
import com.syteria.reader.ui.general.drag.DragController.DragHandler;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.DropTarget;
import com.syteria.reader.ui.general.expandable.ToolView;
import com.syteria.util.CommonUtils;
import com.syteria.util.ToastUtil;

import java.util.List;

public abstract class BooksBrowserView extends FrameLayout implements DragHandler
{
    private View emptyView;
    /**
     * Fetched from the host component in the constructor; also handed to the DragController and
     * the recently-read strip.
     */
    protected BookshelfController repository;
    private RecentlyReadingView recentlyReadingView = null;
    private BlurredCoverView blurredHeader = null;
    /**
     * First book last shown in the blurred header, compared by reference to skip redundant
     * updates.
     */
    private Book currentBook;
    private final DragController dragController;
    protected ToolView toolView;

    public BooksBrowserView(ComponentHost parent)
    {
        // The host is cast to a Context for the FrameLayout, so it must be one; the tool view is
        // added before the drag controller is created.
        super((Context) parent);

        repository = (BookshelfController) parent.getComponent(BookshelfController.class);

        setupToolView();
        dragController = new DragController(repository);
    }

    public abstract HatGridView getContentView();

    public abstract int getItemsCount();

    public void refresh()
    {
        // Reloads the strip without animation, then updates the header from the current list.
        getRecentlyReadingView().refresh(false);
        updateBlurredHeader();
    }

    public View getBlurredHeaderView()
    {
        return blurredHeader;
    }

    public DragController getDragController()
    {
        return dragController;
    }

    @Override
    public void onTargetChanged(DropTarget target)
    {
        // Any change of drop target hides the tool view.
        if (null != toolView)
            toolView.hide();
    }

    @Override
    public void onDragStarted()
    {
    }

    @Override
    public void onPause(DropTarget target)
    {
    }

    @Override
    public void onTargetAnimated(DropTarget target, Runnable onDrop, Runnable onCancel)
    {
        // Drops are passed to the tool view only while it is shown; an invisible tool view ignores
        // them.
        if (null != toolView && toolView.getVisibility() == View.VISIBLE)
            toolView.dispatchDrop(target, onDrop, onCancel);
    }

    @Override
    public void onMove(int x, int y)
    {
        // While the tool view is shown, it tests each drag position, and the controller is told
        // whether the drag hovers over it.
        if (null != toolView && toolView.getVisibility() == View.VISIBLE)
        {
            Point point = new Point(x, y);

            boolean hit = toolView.hitTest(point);

            dragController.setHovering(hit);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The drag controller sees keys first; normal dispatch runs only when it does not consume
        // them.
        return dragController.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Interception is left entirely to the drag controller, so children receive touches only
        // while it returns false.
        return dragController.interceptTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return dragController.onTouchEvent(ev);
    }

    protected void showToolAtFront()
    {
        if (toolView != null)
        {
            // Raised to the front so it draws above the other children before being shown.
            bringChildToFront(toolView);
            toolView.show();
        }
    }

    public abstract boolean isEditing();

    protected View getTitleView()
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__shared__header_view, this, false);
    }

    protected View getHeaderView()
    {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        // The 30 dp top padding is converted to pixels for the screen density.
        header.setPadding(0, DensityUtil.dp2px(getContext(), 30.0f), 0, 0);
        LayoutParams recentlyReadingParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        header.addView(getRecentlyReadingView(), 0, recentlyReadingParam);
        return header;
    }

    protected View getEmptyView()
    {
        // Built once and reused; the network check below runs only on that first build.
        if (emptyView == null)
        {
            emptyView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__empty_view, null);

            // The store and Wi-Fi entries are hidden; only the local-import entry stays active.
            emptyView.findViewById(R.id.bookshelf__empty_view__to_stroe).setVisibility(View.GONE);
            emptyView.findViewById(R.id.bookshelf__empty_view__to_local).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // The scanning controller is looked up from the host context at click time
                    // rather than kept from construction.
                    BookshelfController2 controller = (BookshelfController2) ManagedContextWrapper.findHostContext(getContext())
                            .getComponent(BookshelfController2.class);
                    controller.scanLocalBooks();
                }
            });

            emptyView.findViewById(R.id.bookshelf__empty_view__to_wifi).setVisibility(View.GONE);

            TextView textView = (TextView) emptyView.findViewById(R.id.bookshelf__empty_view__text);
            // When offline at build time, a toast explains it, and the text becomes a tap target
            // that fetches online books.
            if (!CommonUtils.isNetworkAvailable(getContext()))
            {
                ToastUtil.showToast(getContext(), getContext().getString(R.string.bookshelf__recommended_books_view__wireless_disable_detail));
                textView.setText("重新拉取书籍");
                textView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        BookshelfManager.getInstance().fetchOnlineBooks(getContext());
                    }
                });
            }

        }
        return emptyView;
    }

    private RecentlyReadingView getRecentlyReadingView()
    {
        if (recentlyReadingView == null)
        {
            recentlyReadingView = new RecentlyReadingView(getContext(), repository, new BookcaseView.ItemActionListener()
            {
                public void onBookLongPress(final Book book, final View coverView, final DragItem dragProxy, final BookcaseView.ExitAnimator animator,
                        final Runnable onFinished)
                {
                    // If a drag cannot start, nothing is set up and onFinished is not run.
                    if (!dragController.canStartDrag())
                        return;

                    // Two handlers are registered per drag: this view, for tool-view hover and
                    // drops, and one that calls onFinished on a target change so the strip resets
                    // the pressed cover.
                    dragController.addHandler(BooksBrowserView.this);
                    dragController.addHandler(new DragHandler()
                    {
                        @Override
                        public void onTargetChanged(DropTarget target)
                        {
                            // Lets BookcaseView reset the pressed cover once the drag is over.
                            onFinished.run();
                        }

                        @Override
                        public void onDragStarted()
                        {
                        }

                        @Override
                        public void onPause(DropTarget target)
                        {
                        }

                        @Override
                        public void onMove(int x, int y)
                        {
                        }

                        @Override
                        public void onTargetAnimated(DropTarget target, Runnable onDrop, Runnable onCancel)
                        {
                        }
                    });

                    if (null != toolView)
                    {
                        toolView.setHitListener(new ToolView.HitListener()
                        {
                            @Override
                            public void onHit(Object hitTag, final Runnable onDone, final Runnable onCancel)
                            {
                                // hitTag is cast to a DropTarget whose tag is taken as a Book;
                                // that book is the one offered for removal.
                                final Book destinationBook = (Book) ((DropTarget) hitTag).getTag();
                                repository.showRemoveBookDialog(getContext(), destinationBook, new ProgressListener()
                                {
                                    @Override
                                    public void onStateChanged(boolean state)
                                    {
                                        // The exit fade runs first, and the strip reloads only
                                        // after it ends, so the cover does not vanish
                                        // mid-animation; onDone is then posted to finish the drop.
                                        if (animator != null)
                                        {
                                            animator.animateExit(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // reload once the exit animation has finished.
                                                    getRecentlyReadingView().refresh(false);
                                                }
                                            });
                                        }

                                        if (onDone != null)
                                        {
                                            BooksBrowserView.this.post(onDone);
                                        }
                                    }

                                    @Override
                                    public void onChanged()
                                    {
                                        // onCancel is posted rather than run inline, so it
                                        // executes after this callback returns.
                                        if (onCancel != null)
                                        {
                                            BooksBrowserView.this.post(onCancel);
                                        }
                                    }
                                });

                            }
                        });
                    }

                    // The drag starts from the cover's content view with the cover as proxy, and
                    // the tool view is brought up as the drop target.
                    dragController.startDrag(coverView, dragProxy, book, 0);
                    showToolAtFront();
                }

                public void onBookClick(Book book, final View coverView)
                {
                    // Opens the book with "Recent" as the source label.
                    repository.openBookFrom(book, "Recent");
                }
            });
        }
        return recentlyReadingView;
    }

    private void addToolView(ToolView view, LayoutParams lp)
    {
        // Kept INVISIBLE until showToolAtFront, so onMove and onTargetAnimated skip it until then.
        addView(view, lp);
        toolView = view;
        toolView.setVisibility(View.INVISIBLE);
    }

    private void setupToolView()
    {
        ToolView toolView = new ToolView(getContext());
        // Anchored at the left edge, vertically centered.
        LayoutParams bottomTrash = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addToolView(toolView, bottomTrash);
        toolView.setBackgroundResource(R.drawable.bookshelf__shelf_view_delete_category_selector);
    }

    private void updateBlurredHeader()
    {
        // Created lazily, so getBlurredHeaderView returns null until refresh has run once.
        if (blurredHeader == null)
            blurredHeader = new BlurredCoverView(getContext());

        List<Book> books = this.repository.loadBooks();
        if (books != null && books.size() > 0)
        {
            Book book = books.get(0);

            // Reference comparison: the cover and frame settings are reapplied only when the first
            // book is a different object. A null or empty list leaves the header unchanged.
            if (currentBook == book)
                return;

            currentBook = book;
            blurredHeader.setCoverFrameStatus(BookCoverView.CoverStatus.NORMAL);
            blurredHeader.setCoverFrameFormat(BookCoverView.CoverFormat.NORMAL);
            blurredHeader.setCoverFrameStyle(BookCoverView.FrameStyle.LIST);
            blurredHeader.setCover(book);
        }

    }
}
