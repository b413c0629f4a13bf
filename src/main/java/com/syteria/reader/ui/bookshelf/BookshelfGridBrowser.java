/*
 * Grid-style bookshelf page whose activate step builds a GridBrowserView on the page's context.
 */
package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.ComponentHost;

public class BookshelfGridBrowser extends BookshelfBasePage {
    public BookshelfGridBrowser(ComponentHost owner) {
        super(owner);
    }

    @Override
    protected BooksBrowserView activate() {
        return  new GridBrowserView(getContext2());
    }
}
