/*
 * Shows the books of one category in a draggable grid with a delete ToolView layered over it. The
 * book list comes from BookshelfController.getGroupChildren and reload refreshes it from there.
 * Taps go to ExpandListener.onItemClick, with the selection toggled first in edit mode, and a long
 * press starts a drag through the DragController supplied by setDragController. During a drag the
 * ToolView is shown, pointer moves set its hover state, and a drop on it opens the controller's
 * delete dialog. When the drag pauses, the target is reported through onDrop and the listener is
 * cleared; after a delete, the category is reloaded or dissolved depending on what remains.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.ProgressListener;
import com.syteria.reader.ui.general.drag.DragAdapter;
import com.syteria.reader.ui.general.drag.DragController;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.DropTarget;
import com.syteria.reader.ui.general.expandable.ToolView;
import com.syteria.reader.ui.general.expandable.ViewMode;
import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CategoryExpandView extends FrameLayout {
    private BookCategory category;
    private DragHatGridView gridView;

    private ExpandListener listener;
    private ToolView toolView;

    private BookshelfAdapter adapter;
    /**
     * The list handed to the adapter; reload replaces it with a fresh list from the controller.
     */
    private List<BookReadProgress> categories = new LinkedList<>();
    private final BookshelfController manager;
    private DragController dragController;

    public CategoryExpandView(Context context, BookCategory category, ExpandListener listener) {
        super(context);

        this.category = category;
        this.listener = listener;

        gridView = new DragHatGridView(context);

        manager = ManagedContextWrapper.findHostContext(context).getComponent(BookshelfController.class);
        categories = manager.getGroupChildren(this.category);
        adapter = new BookshelfAdapter(categories, getContext());
        adapter.setListener(new DragAdapter.DataListener() {
            @Override
            public void onItemReordered(final List<?> items, Object from, Object to, int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onItemMoved(Object item, int index) {
                // A move is written straight into the category at the index the adapter reports.
                category.moveItem((BookReadProgress) item, index);
            }

            @Override
            public void onItemsChanged(List<?> items) {
                // Any change to the set of items asks the controller to dissolve this category,
                // with true as the second argument.
                manager.dissolveGroup(category, true);
            }
        });
        gridView.setBackgroundColor(getResources().getColor(R.color.general__shared__eeeeee));
        gridView.setAdapter(adapter);
        gridView.setHatTipView(R.layout.bookshelf__category_expand_tip_view);
        gridView.setRowSpacing(CommonUtils.dp2px(getContext(), 10.0F));
        gridView.setNumColumns(BookshelfUtils.getColumnCount(getContext()));
        gridView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView parent, View view, int position) {
                assert (CategoryExpandView.this.listener != null);
                // In edit mode a tap inverts the group's selection: if all of it is selected it
                // becomes unselected, otherwise it becomes selected. The listener is told of the
                // click afterwards in both modes.
                if (adapter.getViewMode() == ViewMode.Edit) {
                    adapter.setGroupSelected(position, !adapter.isGroupAllSelected(position));
                }
                CategoryExpandView.this.listener.onItemClick(categories.get(position), view, position);
            }
        });
        gridView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView parent, View view, int position) {
                // Passes the grid's drag item for this position to startDrag, which does nothing
                // without a controller or when canStartDrag returns false.
                startDrag(view, gridView.getDragItem(position), position);
            }
        });
        addView(gridView);

        toolView = getToolView();
        toolView.setVisibility(View.INVISIBLE);
        // Added after the grid, so it is drawn above it; it stays invisible until showToolView
        // runs at the start of a drag.
        addView(toolView, new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    public void setViewMode(ViewMode mode) {
        adapter.setViewMode(mode);
        adapter.notifyItemsChanged();
    }

    /**
     * Applies only positions below the adapter's item count that appear in the map, and a null map
     * changes nothing. For example, with 3 items, {0: true, 5: true} selects item 0 and ignores 5.
     */
    public void setSelectedItemMap(Map<Integer, Boolean> map) {
        if (map == null) {
            return;
        }
        for (int i = 0, count = adapter.getItemCount(); i < count; ++i) {
            if (map.containsKey(i)) {
                adapter.setGroupSelected(i, map.get(i));
            }
        }
    }

    public void reload() {
        // Rebuilds the item list from the controller and hands it to the adapter. Call it after
        // any change to the category's contents.
        categories.clear();
        categories = manager.getGroupChildren(category);
        adapter.setItems(categories);
    }

    // 回调
    public interface ExpandListener {
        void onCancel();

        void onItemClick(BookReadProgress book, View view, int position);

        void onDrop(DropTarget target, BookReadProgress dropTo);
    }

    /**
     * Limits the drag to this view's screen rect and registers the grid as drag source and
     * handler. It then starts the drag, passes the grid's items to the controller, and adds a
     * handler that reports the drop.
     */
    private void startDrag(View view, Object dragItem, int index) {
        if (dragController != null && dragController.canStartDrag()) {
            Rect rect = CommonUtils.getViewScreenRect(this);
            dragController.setVisibleBounds(rect);
            dragController.setDragSource((DragController.DragSource) gridView);
            dragController.addHandler((DragController.DragHandler) gridView);
            // The cast requires the long-pressed view itself to implement DragItem.
            dragController.startDrag(view, (DragItem) view, dragItem, index);
            dragController.setItems(gridView.getDragItems());
            dragController.addHandler(new DragController.DragHandler() {
                @Override
                public void onPause(DropTarget target) {
                    // The handler removes itself on the first pause, so each drag reports at most
                    // one drop.
                    dragController.removeHandler(this);
                    BookReadProgress bookToAdd = (BookReadProgress) target.getTag();
                    // Without a tag, the book is looked up by the target's index, but only when
                    // the index is in 0..size-1; otherwise null is passed to onDrop.
                    if (bookToAdd == null && target.getIndex() < categories.size() && target.getIndex() >= 0) {
                        bookToAdd = (BookReadProgress) categories.get(target.getIndex());
                    }
                    listener.onDrop(target, bookToAdd);
                    // From here on, the onCancel branch in getToolView's delete handler no longer
                    // runs, since it requires a non-null listener.
                    listener = null;
                }

                @Override
                public void onDragStarted() {
                }

                @Override
                public void onMove(int x, int y) {
                    if (toolView != null && toolView.isShown()) {
                        // The controller's hover state follows whether the pointer lies inside the
                        // ToolView, and is updated only while the ToolView is shown.
                        dragController.setHovering(toolView.hitTest(new Point(x, y)));
                    }
                }

                @Override
                public void onTargetChanged(DropTarget dropTarget) {
                    if (toolView != null) {
                        // Any change of drop target hides the ToolView.
                        toolView.hide();
                    }
                }

                @Override
                public void onTargetAnimated(final DropTarget dropTarget, final Runnable runnable, Runnable cancel) {
                    // A drop onto a visible ToolView is forwarded to it with both Runnables.
                    // Otherwise the cancel Runnable is posted to run on a later pass of the UI
                    // loop.
                    if (toolView != null && toolView.isShown()) {
                        toolView.dispatchDrop(dropTarget, runnable, cancel);
                    } else {
                        post(cancel);
                    }
                }
            });
            showToolView();
        }
    }

    private void showToolView() {
        if (toolView != null) {
            // Raises the ToolView above the grid before showing it.
            bringChildToFront(toolView);
            toolView.show();
        }
    }

    private ToolView getToolView() {
        ToolView view = new ToolView(getContext());
        view.setBackgroundResource(R.drawable.bookshelf__shelf_view_delete_category_selector);
        view.setHitListener(new ToolView.HitListener() {
            @Override
            public void onHit(Object hit, final Runnable done, final Runnable cancel) {
                // Only a Book tag leads to deletion. A BookCategory or any other tag is ignored,
                // and neither done nor cancel is run for it.
                final DropTarget target = (DropTarget) hit;
                Object tag = target.getTag();
                if (tag != null && tag instanceof Book) {
                    ArrayList<BookReadProgress> books = new ArrayList<BookReadProgress>();
                    books.add((Book) tag);
                    manager.showDeleteItemsDialog(getContext(), books, new ProgressListener() {
                        @Override
                        public void onStateChanged(boolean cancelled) {
                            // When not cancelled and local books are hidden, a BookView plays the
                            // download-state animation and then runs done and reloads; any other
                            // view just gets done posted.
                            if (!cancelled && !manager.isShowLocalBooks()) {
                                View view = target.getView();
                                if (view != null && view instanceof BookView) {
                                    BookView bookView = (BookView) view;
                                    bookView.showDownloadAnimation(BookStateProvider.BookStateType.DOWNLOAD, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (done != null) {
                                                done.run();
                                            }
                                            // 记得刷新数据
                                            reload();
                                        }
                                    });
                                } else {
                                    post(done);
                                }
                            } else if (category.size() > 0) {
                                // 还有子项目就刷新, 否则解散分类
                                reload();
                                // Reached when the dialog was cancelled or local books are shown,
                                // and the category still has items. The grid is reloaded, and the
                                // controller is asked to dissolve the group all the same.
                                manager.dissolveGroup(category, true);
                                post(done);
                            } else if (listener != null) {
                                // An empty category closes this view through onCancel first; the
                                // dissolve is posted to run 500 ms later.
                                listener.onCancel();
                                post(done);
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        manager.dissolveGroup(category, true);
                                    }
                                }, 500);
                            }
                        }

                        @Override
                        public void onChanged() {
                            // A change reported by the dialog cancels the drop animation.
                            post(cancel);
                        }
                    });
                } else {
                    if (tag != null && tag instanceof BookCategory) {
                        // ignore
                    }
                }
            }
        });
        return view;
    }
}
