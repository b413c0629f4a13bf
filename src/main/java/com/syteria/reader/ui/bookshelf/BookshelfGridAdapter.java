/*
 * Builds list rows for a HatGridView from a list of reading-progress items. A Book becomes a book
 * row; every other item becomes a category row. setItems or setItemsWithKeyword replaces the list
 * and asks for a refresh, and the keyword is highlighted in book titles and authors. Each row is
 * built once with a view holder kept in its default tag and then bound again on reuse. Serial
 * update counts appear as badges, summed over a category's children through the host controller.
 * While the animating flag is set, rows slide in from the right and the old row slides out to the
 * left, staggered by column.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.GridItemsView;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.ui.general.BadgeDrawable;
import com.syteria.reader.ui.general.BookCoverView;
import com.syteria.util.CommonUtils;

import java.util.List;

public class BookshelfGridAdapter extends HatGridView.GridAdapter {
    Context context;
    /**
     * Found from the host context; it supplies isShowLocalBooks for category counts and
     * getGroupChildren for category badge totals.
     */
    private BookshelfController bookshelfService;

    protected List<BookReadProgress> items;
    private int columnCount;
    private boolean animating;
    private String keyword;

    public BookshelfGridAdapter(Context context) {
        this.context = context;
        this.bookshelfService = ManagedContextWrapper.findHostContext(context).getComponent(BookshelfController.class);
        // Starts at one column; the slide distances and start delays in getItemView scale with
        // this count.
        this.columnCount = 1;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public void setItems(List<BookReadProgress> _items) {
        setItemsWithKeyword(_items, null);
    }

    public void setItemsWithKeyword(List<BookReadProgress> _items, String keyword) {
        // The list is kept as given, not copied.
        items = _items;
        this.keyword = keyword;
        notifyItemsChanged();
    }

    @Override
    public final int getItemCount() {
        // A null list, as before the first setItems, gives zero rows.
        return items == null ? 0 : items.size();
    }

    public final BookReadProgress getItemAt(int position) {
        // Returns null for a null list or a null entry; an index outside the list still throws
        // from List.get.
        if (items != null && items.get(position) != null)
            return items.get(position);
        else {
            return null;
        }
    }

    @Override
    public final View getItemView(int position, View convertView, ViewGroup container) {
        View ret;
        if (getItemAt(position) instanceof Book) {
            // While animating, the convertView is not reused: a new row is built so the old one
            // can slide out on its own.
            ret = getBookView(position, animating ? null : convertView, container);
        } else {
            ret = getCategoryView(position, animating ? null : convertView, container);
        }
        // The item is stored under a resource id key, so it does not replace the view holder kept
        // in the default tag.
        ret.setTag(R.id.bookshelf__tag_book_shelf_item, getItemAt(position));
        if (animating) {
            // Slide the old view out and the new one in, staggered by column.
            ret.clearAnimation();
            View currentAnim = ret;
            View prevAnim = convertView;
            GridItemsView parent = (GridItemsView) container.getParent();
            if (prevAnim != null) {
                // The old row moves left by columnCount parent widths, which takes it fully out of
                // sight.
                TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        0.0f,
                        Animation.RELATIVE_TO_PARENT,
                        -1.0f * columnCount,
                        Animation.RELATIVE_TO_PARENT,
                        0.0f,
                        Animation.RELATIVE_TO_PARENT,
                        0.0f
                );
                trans.setDuration(300);
                // The start delay grows by 150 ms per column; with 3 columns, position 4 starts
                // after 150 ms.
                trans.setStartOffset(150 * ((position % (columnCount))));
                prevAnim.startAnimation(trans);
            }
            if (parent != null) {
                Animation trans2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        1.0f * columnCount,
                        Animation.RELATIVE_TO_PARENT,
                        0,
                        Animation.RELATIVE_TO_PARENT,
                        0,
                        Animation.RELATIVE_TO_PARENT,
                        0
                );
                trans2.setFillEnabled(true);
                // Fill-before holds the new row at its off-screen start position during the delay,
                // so it does not appear before it slides in.
                trans2.setFillBefore(true);
                // With 3 columns, position 4 waits 150 × (3 + 1) + 300 = 900 ms, which is after
                // the old rows have slid out.
                trans2.setStartOffset(150 * (columnCount + (position % (columnCount))) + 300);
                trans2.setDuration(300);
                currentAnim.startAnimation(trans2);
            }
        }
        return ret;
    }

    public void bindCategoryView(View container, BookCategory category) {
        CategoryViewHolder holder = (CategoryViewHolder) container.getTag();
        // An ungrouped category gets a localized label instead of its stored name.
        String name = category.isUngrouped() ? context.getString(R.string.bookshelf__general_shared__ungrouped) : category.getName();
        holder.nameView.setText(name);
        int count;
        if (category.isUngrouped()) {

            // For the ungrouped category the count comes from the length of its items array, not
            // from getBookCount.
            count = category.getItems().length;
        } else {

            count = category.getBookCount();
        }
        if(bookshelfService.isShowLocalBooks()){
            // For example, 8 books with 3 non-local gives a shown count of 5 when local books are
            // shown.
            count = count -category.getNonLocalBookCount();
        }
        holder.countView.setText(String.format(context.getString(R.string.bookshelf__general_shared__book_count), count));
        holder.cover.setCategoryCoverStyle(CategoryCoverView.CoverStyle.LIST);
        holder.cover.setBookCategory(category);

        bindSerialBadge(holder.icon, category);
    }

    private View getCategoryView(int position, View convertView, ViewGroup container) {
        CategoryViewHolder holder;
        View ret = convertView;
        // A recycled view is used only when its tag is a CategoryViewHolder; a book row's view is
        // inflated again as a category row.
        if (convertView == null || !(convertView.getTag() instanceof CategoryViewHolder)) {
            holder = new CategoryViewHolder();
            ret = LayoutInflater.from(context).inflate(R.layout.bookshelf__list_category_view, container, false);
            holder.icon = (ImageView) ret.findViewById(R.id.bookshelf__list_category_view__right_part_text);
            holder.nameView = (TextView) ret.findViewById(R.id.bookshelf__list_category_view__first_line);
            holder.countView = (TextView) ret.findViewById(R.id.bookshelf__list_category_view__second_line);
            holder.cover = (CategoryCoverView) ret.findViewById(R.id.bookshelf__list_category_view__cover);
            ret.setTag(holder);
        }
        BookCategory category = (BookCategory) getItemAt(position);
        bindCategoryView(ret, category);
        return ret;
    }

    private View getBookView(int position, View convertView, ViewGroup container) {
        BookViewHolder holder;
        View ret = convertView;
        if (ret == null || !(ret.getTag() instanceof BookViewHolder)) {
            holder = new BookViewHolder();
            // Inflated with no parent, so the root's layout params are not taken from the
            // container.
            ret = LayoutInflater.from(context).inflate(R.layout.bookshelf__list_item_child_view, null);
            holder.cover = (BookCoverView) ret.findViewById(R.id.bookshelf__list_item_child_view__book_cover);
            holder.cover.setCoverFrameStyle(BookCoverView.FrameStyle.LIST);
            holder.nameView = (TextView) ret.findViewById(R.id.bookshelf__list_item_child_view__book_name);
            holder.authorView = (TextView) ret.findViewById(R.id.bookshelf__list_item_child_view__book_author);
            holder.sizeView = (TextView) ret
                    .findViewById(R.id.bookshelf__list_item_child_view__book_size);
            holder.progressView = (TextView) ret
                    .findViewById(R.id.bookshelf__list_item_child_view__progress);
            holder.actionView = (BookActionView) ret
                    .findViewById(R.id.bookshelf__list_item_child_view__action);
            holder.updateBadge = (ImageView) ret
                    .findViewById(R.id.bookshelf__list_item_child_view__update_count);
            ret.setTag(holder);
        }
        Book book = (Book) getItemAt(position);
        bindBookView(ret, book);
        return ret;
    }


    private void bindBookView(View view, Book book) {
        if (book == null)
            return;
        BookViewHolder holder = (BookViewHolder) view.getTag();
        int highlightColor=context.getResources().getColor(R.color.general__shared__ed6c00);
        holder.cover.setCover(book);
       // The title is bound through highlightKeyword with the stored keyword, so the same row
       // shows highlighting only while a keyword is set.
       CharSequence text=DensityUtil.highlightKeyword(book.getTitle(), keyword,highlightColor);
        holder.nameView
                .setText(text);
        holder.cover.setSelected(false);
        holder.cover.setMaskColor(Color.TRANSPARENT);

        String author = book.getAuthor();
        // INVISIBLE keeps the author line's space, so rows with and without an author keep the
        // same height.
        if (TextUtils.isEmpty(author)) {
            holder.authorView.setVisibility(View.INVISIBLE);
        } else {
            holder.authorView.setText(DensityUtil.highlightKeyword(author, keyword, highlightColor));
            holder.authorView.setVisibility(View.VISIBLE);
        }
        holder.actionView.setVisibility(View.VISIBLE);
        holder.updateBadge.setVisibility(View.INVISIBLE);
        // The state object gives the progress text and the action state and progress for the
        // action view.
        BookStateProvider.BookViewState state = BookStateProvider.createBookState(context, book);
        holder.progressView.setText(state.text);
        holder.actionView.setAction(state.state, state.progress);

        holder.sizeView.setText(CommonUtils.formatSize(book.getFileSize()));
        // Serial books hide their size line with GONE, which removes its space from the row.
        holder.sizeView.setVisibility(book.getLicenseType() == LicenseType.SERIAL ? View.GONE
                : View.VISIBLE);
        holder.actionView.setVisibility(View.INVISIBLE);
        bindSerialBadge(holder.updateBadge, book);
    }

    /**
     * An existing BadgeDrawable on the image is reused and only its count changes; a count of zero
     * or less hides the image instead.
     */
    private void bindSerialBadge(ImageView hook, BookReadProgress updateableData) {
        int count = getSerialCount(updateableData);
        if (count > 0) {
            BadgeDrawable badge;
            Drawable existing = hook.getDrawable();
            if (existing == null || !(existing instanceof BadgeDrawable)) {
                badge = new BadgeDrawable(context);
            } else {
                badge = (BadgeDrawable) existing;
            }
            badge.setCount(count);
            hook.setImageDrawable(badge);
            hook.setBackgroundDrawable(null);
            hook.setVisibility(View.VISIBLE);

        } else {
            hook.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For a category, the update counts of its serial child books are added up: two serial books
     * with 3 and 1 updates give 4. A single book gives its own count only when it is serial. Any
     * other item gives 0.
     */
    private int getSerialCount(BookReadProgress updateableData) {
        int count = 0;
        if (updateableData != null && updateableData instanceof BookCategory) {
            BookCategory category = (BookCategory) updateableData;
            List<BookReadProgress> books = bookshelfService
                    .getGroupChildren(category);
            for (BookReadProgress bookProgress : books) {
                if (bookProgress instanceof Book) {
                    Book book = (Book) bookProgress;
                    if (book.getLicenseType() == LicenseType.SERIAL) {
                        count += book.getSerialUpdate().updateCount;
                    }
                }
            }
            return count;
        } else if (updateableData != null
                && updateableData instanceof Book) {
            Book book = (Book) updateableData;

            if (book.getLicenseType() == LicenseType.SERIAL) {
                return book.getSerialUpdate().updateCount;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Caches the row's child views in the row's default tag, so a reused row skips findViewById.
     */
    private class BookViewHolder {
        public BookCoverView cover;
        public TextView nameView;
        public TextView authorView;
        public TextView sizeView;
        public TextView progressView;
        public BookActionView actionView;
        public ImageView updateBadge;
    }

    private class CategoryViewHolder {
        public TextView nameView;
        public TextView countView;
        public CategoryCoverView cover;
        public ImageView icon;
    }
}
