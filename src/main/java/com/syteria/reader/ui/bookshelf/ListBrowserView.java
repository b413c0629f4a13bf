package com.syteria.reader.ui.bookshelf;

import android.view.View;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.ui.general.ColumnUtil;

import java.util.List;

public class ListBrowserView extends BooksBrowserView {

    private HatGridView contentGrid;
    private BookshelfGridAdapter adapter;
    private List<BookReadProgress> items;

    /**
     * The list is reloaded and handed to the adapter before the base refresh runs.
     */
    @Override
    public void refresh() {
        items = repository.loadShelfItems();
        adapter.setItems(items);
        super.refresh();
    }

    @Override
    public int getItemsCount() {
        // A null list counts as 0 items.
        return items == null?0:items.size();
    }

    @Override
    public HatGridView getContentView() {
        return contentGrid;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The column count is derived from the new width and only recomputed when the width
        // changes.
        if (oldw != w) {
            int columnCount = ColumnUtil.getColumnCount(getContext(), w);
            contentGrid.setNumColumns(columnCount);
        }
    }

    /**
     * A one-column list of the shelf's items; a tap on a book opens it.
     */
    public ListBrowserView(ComponentHost host) {
        super(host);
        adapter = new BookshelfGridAdapter(getContext());
        contentGrid = new HatGridView(getContext());
        contentGrid.setAdapter(adapter);
        contentGrid.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView gridView, View itemView, int position) {
                Object item = adapter.getItem(position);
                if (item instanceof Book) {
                    repository.openBookFrom((Book) item, "Shelf");
                }
            }
        });
        addView(contentGrid, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

}
