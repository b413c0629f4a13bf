/*
 * Binds reading-statistics rows with the same header and line types as the store list. Here, type
 * 3 shows a book's title, cover and total read duration instead of download state.
 */
package com.am1105.yiyun.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.util.CommonUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class BookReadDataListAdapter extends BaseMultiItemQuickAdapter {
    private Context context;

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindReadItem(baseViewHolder, (BookListBean.DataAll.BookInfo) o);
    }

    public BookReadDataListAdapter(List<BookListBean.DataAll.BookInfo> data, Context context) {
        super(data);
        this.context = context;
        addItemType(1, R.layout.view_bookstore_list_header);
        addItemType(2, R.layout.view_bookstore_list_line);
        addItemType(4, R.layout.view_bookstore_list_line2);
        addItemType(3, R.layout.view_book_read_list_pic);
    }

    protected void bindReadItem(BaseViewHolder baseViewHolder, BookListBean.DataAll.BookInfo bookInfo) {
        // Types 2 and 4 bind nothing; their layouts are static.
        switch (baseViewHolder.getItemViewType()) {
            case 1:
                baseViewHolder.setText(R.id.headerName, bookInfo.getCategoryName());
                break;
            case 2:
                break;
            case 3:
                baseViewHolder.setText(R.id.title, bookInfo.getName());
                // formatDuration splits the duration into a string array: index 0 is shown before
                // the hours label and index 1 before the minutes label.
                String[] times = CommonUtils.formatDuration(((Integer) bookInfo.getReadDuration()).intValue());
                baseViewHolder.setText(R.id.time, times[0] + context.getString(R.string.hours) + times[1] + context.getString(R.string.minutes));
                Glide.with(context).load(bookInfo.getCover()).into((ImageView) baseViewHolder.getView(R.id.mianImg));
                break;
        }
    }
}
