/*
 * Binds book list rows of four view types: header, two line layouts and cover picture. The layout
 * for each row is chosen from that item's type. Cover rows also show download and reading-progress
 * state, but only when the owning screen is a BookShelfFragment.
 */
package com.am1105.yiyun.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.ui.shelf.BookShelfFragment;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.booklist.BookListBase;
import com.am1105.yiyun.storage.BookFileManager;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookshelfManager;

import java.util.List;

public class BookListAdapter extends BaseMultiItemQuickAdapter {
    /**
     * Checked with instanceof to tell the bookshelf screen apart from other book lists.
     */
    private BookListBase viewMode;
    private Context context;

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindBookItem(baseViewHolder, (BookListBean.DataAll.BookInfo) o);
    }

    public BookListAdapter(List<BookListBean.DataAll.BookInfo> data, Context context, BookListBase viewMode) {
        super(data);
        this.context = context;
        this.viewMode = viewMode;
        addItemType(1, R.layout.view_bookstore_list_header);
        addItemType(2, R.layout.view_bookstore_list_line);
        addItemType(4, R.layout.view_bookstore_list_line2);
        addItemType(3, R.layout.view_bookstore_list_pic);
    }

    protected void bindBookItem(BaseViewHolder baseViewHolder, BookListBean.DataAll.BookInfo bookInfo) {
        // Types 2 and 4 only inflate their layouts and bind nothing; any other type is also left
        // untouched.
        switch (baseViewHolder.getItemViewType()) {
            case 1:
                baseViewHolder.setText(R.id.headerName, bookInfo.getCategoryName());                                                                                                                      
                break;
            case 2:
                break;
            case 3:
                baseViewHolder.setText(R.id.title, bookInfo.getName());
                Glide.with( 
                        context).load(bookInfo.getCover()).into((ImageView) baseViewHolder.getView(R.id.mianImg));

                // setGone shows the view when the condition is true, so the download icon appears
                // only on the shelf, and only for books whose file is not yet downloaded.
                baseViewHolder.setGone(R.id.downloadImg, viewMode instanceof BookShelfFragment &&
                        !BookFileManager.getInstance().isBookDownloaded(bookInfo.getId().intValue(), bookInfo.getFilePath()));
                // The progress label is visible only on the shelf, but its text is still set below
                // for every cover row.
                baseViewHolder.setGone(R.id.readProgress, viewMode instanceof BookShelfFragment);


                // The shelf record is found by the local file path built from the book id and file
                // path; when no record matches, the label shows 0%.
                Book book = BookshelfManager.getInstance().findBookByPath(
                        BookFileManager.getInstance().getBookFilePath(bookInfo.getId().intValue(), bookInfo.getFilePath()));
                String readProgress = "0";
                if (book != null) {
                    // The percent is cast to int, which truncates it: 42.7 becomes 已读42%.
                    readProgress = "" + (int) book.getReadingProgress().percent;
                    readProgress = "" + readProgress;
                }
                baseViewHolder.setText(R.id.readProgress, "已读" + readProgress + "%");
                break;
        }
    }
}
