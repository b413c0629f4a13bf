/*
 * Holds one book list as LiveData; each subclass fetches its own data in loadBooks and publishes
 * it through books, which observers read via getBooks.
 */
package com.am1105.yiyun.activity.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.am1105.yiyun.bean.BookListBean;

/**
 * 各个页面继承自这个抽象类, 实现自己的加载数据方法.
 * 将处理lifecycle与网络访问从UI中抽离出来
 */
public abstract class BookListViewModel extends ViewModel {
    protected MutableLiveData<BookListBean> books = new MutableLiveData<>();
    public LiveData<BookListBean> getBooks() {
        return books;
    }

    public abstract void loadBooks();
}
