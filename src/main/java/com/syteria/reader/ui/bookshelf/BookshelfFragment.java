/*
 * Page that hosts a SearchView and keeps its results current with the bookshelf. While started it
 * listens for both single-item and whole-list changes on the BookshelfManager singleton, and each
 * change runs the search again. onStart registers the listeners and onStop removes them, so events
 * reach it only between those two calls. The boolean passed to onStart decides whether the search
 * box is expanded first.
 */
package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.domain.bookshelf.BookshelfManager;

public class BookshelfFragment extends PageNode implements BookshelfManager.ItemChangeListener ,BookshelfManager.ItemsChangeListener {
    private SearchView searchView;

    public BookshelfFragment(ComponentHost host) {
        super(host);
        searchView = new SearchView(getContext2());
        setContentView(searchView);
    }

    @Override
    protected void onStart(boolean b) {
        super.onStart(b);
        if (b)
            searchView.expandSearchBox();
        // The empty box shows the whole shelf until a word is typed.
        searchView.submitSearch();
        // Both registrations here are undone in onStop; removing only one would leave the page
        // receiving that event after it stops.
        BookshelfManager.getInstance().addOnItemChangeListener(this);
        BookshelfManager.getInstance().addOnItemsChangeListener(this);

    }

    @Override
    protected void onExit() {
        super.onExit();
        searchView.fadeOut();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BookshelfManager.getInstance().removeOnItemChangeListener(this);
        BookshelfManager.getInstance().removeOnItemsChangeListener(this);
        // The keyboard is hidden when the page stops, so it does not stay open over the next page.
        searchView.hideKeyboard();
    }

    @Override
    public void onItemsChanged() {
        // Runs the current search again so the results show the changed items.
        searchView.submitSearch();
    }

    @Override
    public void onItemChanged() {
        searchView.submitSearch();
    }
}
