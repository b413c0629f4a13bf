/*
 * Binds a search result row with title, author, indented introduction and a cover image loaded by
 * Glide.
 */
package com.am1105.yiyun.adapter;

import android.widget.ImageView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.bean.BookListBean;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class SearchResultAdapter extends BaseQuickAdapter {
    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindSearchItem(baseViewHolder, (BookListBean.DataAll.BookInfo) o);
    }

    public SearchResultAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    protected void bindSearchItem(BaseViewHolder baseViewHolder, BookListBean.DataAll.BookInfo bookInfo) {
        baseViewHolder.setText(R.id.title, bookInfo.getName());
        // Two ideographic spaces indent the first line, as Chinese paragraphs usually begin; a
        // null introduction is shown as the text null.
        baseViewHolder.setText(R.id.introduceV, "　　" + bookInfo.getIntroduction());
        baseViewHolder.setText(R.id.bookAuthor, bookInfo.getAuthor());

        // mContext comes from the base adapter, unlike the other adapters here, which take a
        // Context in their constructors.
        Glide.with(mContext)
                .load(
                        bookInfo.getCover())
                .into((ImageView) baseViewHolder.getView(R.id.mianImg));
    }
}
