/*
 * Shows the recently read books in a bookcase, or an empty-state view when there are none. refresh
 * asks the controller for books and switches which of the two children is visible, passing its
 * animation flag to the bookcase.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.ui.general.UiUtils;

import java.util.List;

public class RecentlyReadingView extends FrameLayout {

    private BookshelfController bookProvider;
    private BookcaseView bookcase;
    private View emptyView;

    public RecentlyReadingView(Context context, BookshelfController provider, BookcaseView.ItemActionListener listener) {
        super(context);
        this.bookProvider = provider;

        bookcase = new BookcaseView(context);
        bookcase.setonItemClickListener(listener);

        emptyView = inflate(context, R.layout.bookshelf__recently_reading_empty_view, null);
        addView(emptyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(bookcase, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // A horizontal padding of 50 dp applies only when the host is enabled; otherwise there is
        // none.
        int paddingH = ReaderEnvironment.getInstance().isHostEnabled()? UiUtils.dip2px(getContext(), 50.0f):0;
        setPadding(paddingH, 0, paddingH, 0);
        // The first fill runs without animation.
        refresh(false);
    }

    public void refresh(boolean animation) {
        List<Book> books = bookProvider.loadBooks();
        // A null or empty list shows the empty view instead.
        if (books != null && books.size() > 0) {
            showView(bookcase);
            hideView(emptyView);
            bookcase.setBooks(books, animation);
        }
        else {
            showView(emptyView);
            hideView(bookcase);
        }
    }

    /**
     * Hidden views become INVISIBLE rather than GONE, so both keep their layout space, and
     * visibility is set only when it changes.
     */
    private void hideView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
