/*
 * Turns a list of reading-progress items into shelf item views for a drag-capable grid. It can put
 * an optional header item (an EmptyBookItem, shown as a CouponView) before the backing list and an
 * optional footer item after it, and it shifts positions between adapter and list. getView picks
 * the view class from the item's class and reuses the convertView only when it already has that
 * class. Selection is a lazily built map from group position to child index to flag. A plain item
 * has one selectable child; a category has as many as its book count, less its non-local books
 * when the host controller shows local books.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.ui.general.drag.DragAdapter;
import com.syteria.reader.ui.general.expandable.SelectMode;
import com.syteria.reader.ui.general.expandable.ViewMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookshelfAdapter extends DragAdapter<BookReadProgress> {
    private final ShelfViewPool itemViewFactory;
    /**
     * Only Edit mode makes getView show each item's selected count; any other mode renders as
     * Normal.
     */
    private ViewMode viewMode = ViewMode.Normal;
    /**
     * In Radio mode each selection call clears the whole map first, dropping selections in every
     * other group.
     */
    private SelectMode selectionType = SelectMode.Multiple;
    /**
     * Stays null until the first selection call; while null every query reports nothing selected.
     */
    private Map<Integer, Map<Integer, Boolean>> selectionMap;
    private Context context;
    private final BookshelfController bookshelfConfig;
    private boolean addButtonVisible = true;
    private boolean hasFooter = false;
    private BookReadProgress footerItem = new PlaceholderBook();
    private boolean hasHeader = false;
    private EmptyBookItem headerItem = new EmptyBookItem();

    public BookshelfAdapter(List<BookReadProgress> googleReadProgresses,
                            Context context) {
        super(googleReadProgresses);
        this.context = context;
        itemViewFactory = new ShelfViewPool(context);
        // The host's controller supplies isShowLocalBooks, which getSelectableCount reads on every
        // selection query.
        bookshelfConfig = ManagedContextWrapper.findHostContext(context).getComponent(BookshelfController.class);
    }

    @Override
    public BookshelfItemView getView(int position, View convertView, ViewGroup container) {
        BookshelfItemView view;

        // The instanceof chain is checked in order, so any item that is not a Book, BookCategory
        // or EmptyBookItem falls through to the AddBookView branch.
        if (getItem(position) instanceof Book) {
            if (convertView instanceof BookView) {
                view = (BookView) convertView;
            } else {
                view = itemViewFactory.obtainBookView();
            }
        } else if (getItem(position) instanceof BookCategory) {
            if (convertView instanceof CategoryView) {
                view = (CategoryView) convertView;
            } else {
                view = itemViewFactory.obtainCategoryView();
            }
        } else if (getItem(position) instanceof EmptyBookItem) {
            EmptyBookItem emptyBook = (EmptyBookItem) getItem(position);
            if (convertView instanceof CouponView) {
                view = (CouponView) convertView;
            } else {
                view = new CouponView(context);
            }
            ((CouponView) view).setCouponValue(emptyBook.getPosition());
        } else {
            if (convertView instanceof AddBookView) {
                view = (AddBookView) convertView;
            } else {
                view = new AddBookView(context);
            }
            // INVISIBLE rather than GONE keeps the add button's cell in the layout, so the other
            // items do not move when it hides.
            view.setVisibility(addButtonVisible ? View.VISIBLE : View.INVISIBLE);
        }

        if (getViewMode() == ViewMode.Edit) {
            view.setViewMode(ViewMode.Edit);
            // getSelectedCount walks each selectable child of this position and counts the set
            // flags, e.g. 2 of a category's 5 books.
            view.setSelectedCountInEditMode(getSelectedCount(position));
        } else {
            view.setViewMode(ViewMode.Normal);
        }

        // Data is bound after the mode, so the view already knows whether it is in Edit mode when
        // it draws the item.
        if (view instanceof BookView) {
            ((BookView) view).setBook((Book) getItem(position));
        } else if (view instanceof CategoryView) {
            ((CategoryView) view).setBookCategory((BookCategory) getItem(position));
        }

        // Layout params are set fresh every time, so a reused view is also centered horizontally
        // in its cell.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));

        return view;
    }

    @Override
    public int getItemCount() {

        // For example, 5 backing items with both header and footer give a count of 7.
        int count = super.getItemCount();
        if (hasFooter)
            count++;
        if (hasHeader)
            count++;
        return count;
    }

    // The optional header occupies position 0 and the optional footer the last position;
    // the remaining positions are shifted onto the backing list.
    @Override
    public Object getItem(int position) {
        if (hasHeader && position == 0) {
            return headerItem;
        } else if (hasFooter && position == getItemCount() - 1)
            return footerItem;
        else {
            // With a header, adapter position 3 reads backing index 2.
            return super.getItem(hasHeader ? position - 1 : position);
        }
    }

    @Override
    public int getItemPosition(Object item, int def) {
        // The base class reports a backing-list index; one is added when a header is present so
        // the result is an adapter position.
        int pos = super.getItemPosition(item, def);
        if (hasHeader) {
            pos++;
        }
        return pos;
    }

    @Override
    public void removeItem(Object item, int position) {
        // Turns the adapter position back into a backing-list index before the base class removes
        // the item.
        super.removeItem(item, hasHeader ? position - 1 : position);
    }

    /**
     * Rebinds the view to the item it already holds, so it redraws with that item's current state
     * without a new lookup.
     */
    public void refreshItemView(BookshelfItemView view) {
        if (view instanceof BookView) {
            BookView bookView = (BookView) view;
            bookView.setBook(bookView.getBook());
        } else if (view instanceof CategoryView) {
            CategoryView categoryView = (CategoryView) view;
            categoryView.setBookCategory(categoryView.getBookCategory());
        }
    }

    public boolean isSelectable(int position) {
        // Returns true for every position, so the guard in setGroupSelectedWithNotify never stops
        // a selection.
        return true;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * True only when every selectable child in the group is flagged. A null map gives false. With
     * a non-null map and zero selectable children the loop does not run, so the result is true.
     */
    public boolean isGroupAllSelected(int position) {
        boolean all_selected = true;
        if (selectionMap != null) {
            for (int i = 0; i < getSelectableCount(position); i++) {
                all_selected &= isItemSelected(position, i);
            }
        } else {
            all_selected = false;
        }
        return all_selected;
    }

    public void setGroupSelected(int pos, boolean selected) {
        setGroupSelectedWithNotify(pos, selected, true);
    }

    public boolean isItemSelected(int group_pos, int child_pos) {
        boolean is_selected = false;
        if (selectionMap != null) {
            if (selectionMap.containsKey(group_pos) && selectionMap.get(group_pos).containsKey(child_pos)) {
                // Compares the stored Boolean to true, which unboxes it; a missing group or child
                // counts as not selected.
                is_selected = selectionMap.get(group_pos).get(child_pos) == true;
            }
        }
        return is_selected;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void setAddButtonVisible(boolean visible) {
        if (addButtonVisible != visible) {
            addButtonVisible = visible;
            // Refreshes the items only when the visibility actually changes.
            notifyItemsChanged();
        }
    }

    /**
     * Applies one flag to every selectable child of the group. The notify flag is passed only with
     * the last child, so a whole group causes at most one refresh.
     */
    public void setGroupSelectedWithNotify(int pos, boolean selected, boolean notify) {
        if (!isSelectable(pos))
            return;
        if (selectionMap == null) {
            selectionMap = new HashMap<Integer, Map<Integer, Boolean>>();
        }
        if (selectionType == SelectMode.Radio) {
            selectionMap.clear();
        }

        for (int i = 0; i < getSelectableCount(pos); i++) {
            // With 3 selectable children, notify is passed only when i is 2.
            setItemSelected(pos, i, selected, notify && (i == getSelectableCount(pos) - 1));
        }
    }

    private void setItemSelected(int group_pos,
                                 int child_pos,
                                 boolean selected,
                                 boolean notify) {
        if (selectionMap == null) {
            selectionMap = new HashMap<Integer, Map<Integer, Boolean>>();
        }
        if (selectionType == SelectMode.Radio) {
            selectionMap.clear();
        }

        // A missing group map is created and stored before the child flag is written, so the next
        // lookup finds it.
        Map<Integer, Boolean> groupMap = (HashMap<Integer, Boolean>) selectionMap.get(group_pos);
        if (groupMap == null) {
            groupMap = new HashMap<Integer, Boolean>();
            selectionMap.put(group_pos, groupMap);
        }
        groupMap.put(child_pos, Boolean.valueOf(selected));
        if (notify) {
            notifyItemsChanged();
        }
    }

    private int getSelectableCount(int groupPos) {
        // getItem applies the header offset, so groupPos is an adapter position, not a backing
        // index.
        BookReadProgress item = (BookReadProgress) this.getItem(groupPos);
        int count = 1;
        if(item instanceof  BookCategory){
            BookCategory category = (BookCategory) item;
            // For example, a category with 10 books, 4 of them non-local, has 6 selectable
            // children when local books are shown.
            count = category.getBookCount();
            if(bookshelfConfig.isShowLocalBooks()){
                count -= category.getNonLocalBookCount();
            }
        }

        return count;
    }

    private int getSelectedCount(int groupPos) {
        if (selectionMap == null) {
            return 0;
        }
        int ret = 0;
        // Counting stops at the selectable count, so flags stored at higher child indexes are not
        // counted.
        int total = getSelectableCount(groupPos);
        for (int i = 0; i < total; i++) {
            if (isItemSelected(groupPos, i)) {
                ret++;
            }
        }
        return ret;
    }
}
