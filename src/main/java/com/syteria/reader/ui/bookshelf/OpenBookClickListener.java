/*
 * Click handler that finds the host's BookshelfController through the adapter's context and opens
 * its book with the source label "Shelf".
 */
package com.syteria.reader.ui.bookshelf;

import android.view.View;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.domain.bookshelf.Book;

class OpenBookClickListener implements View.OnClickListener {
    Book book;
    BookshelfGridAdapter adapter;

    @Override
    public void onClick(View view) {
        // Both fields must be set before a click; the adapter supplies the context used to reach
        // the host.
        ManagedContextWrapper.findHostContext(adapter.context).getComponent(BookshelfController.class).openBookFrom(book, "Shelf");
    }
}
