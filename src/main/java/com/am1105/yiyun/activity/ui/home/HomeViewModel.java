/*
 * Loads the home page book list from one search request with no query and publishes the parsed
 * list, or an empty BookListBean on failure.
 */
package com.am1105.yiyun.activity.ui.home;

import com.am1105.yiyun.api.BookApi;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.util.JsonParser;

import zuo.biao.library.a.c;

/**
 * 首页的数据, 来自API
 */
public class HomeViewModel extends BookListViewModel {

    @Override
    public void loadBooks(){
        // A one-element array lets the anonymous callback replace the list, because captured
        // locals must be effectively final.
        BookListBean []temp = new BookListBean[1];
        temp[0] = new BookListBean();
        BookApi.searchBooks(null,111,new c(){
            @Override
            public void a(int requestId, String result, Boolean isSuccess) {
                if (isSuccess) {
                    temp[0] = JsonParser.parseBookList(result);
                }
                books.setValue(temp[0]);
            }
        });
    }
}
