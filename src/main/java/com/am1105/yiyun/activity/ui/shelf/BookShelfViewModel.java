/*
 * Loads the shelf page list with two chained requests. The first result is parsed as reading
 * history. The second request starts inside the first's callback and is parsed as shelf books. The
 * history list receives the shelf list through copyAnotherData and is posted once, after both
 * requests return.
 */
package com.am1105.yiyun.activity.ui.shelf;

import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.activity.ui.home.BookListViewModel;
import com.am1105.yiyun.api.BookApi;
import com.am1105.yiyun.bean.BookHistoryListBean;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.bean.BookShelfListBean;

import zuo.biao.library.a.c;

/**
 * 书库页面的数据, 合并阅读历史与书架的书籍列表
 */
public class BookShelfViewModel extends BookListViewModel {
    @Override
    public void loadBooks() {
        // Slot 0 holds history and slot 1 holds shelf books. Both start empty, so a failed request
        // adds nothing and the combine step still runs.
        BookListBean temp[] = new BookListBean[2];
        temp[0] = new BookListBean();
        temp[1] = new BookListBean();

        BookApi.getShelfBooks(111,new c(){
            @Override
            public void a(int requestId, String result, Boolean isSuccess) {
                if (isSuccess) {
                    BookHistoryListBean historyListBean = JSONObject.parseObject(result, BookHistoryListBean.class);
                    temp[0] = new BookListBean(historyListBean);
                }

                // Starting this request in the first callback guarantees the history slot is
                // settled before the shelf result arrives.
                BookApi.getBookList(222, new c(){
                    @Override
                    public void a(int requestId, String result, Boolean isSuccess) {
                        if (isSuccess) {
                            BookShelfListBean shelfListBean = JSONObject.parseObject(result,BookShelfListBean.class);
                            temp[1] = new BookListBean(shelfListBean);
                        }
                        temp[0].copyAnotherData(temp[1]);
                        // Posted even if both requests failed, so observers always get a list,
                        // possibly an empty one.
                        books.setValue(temp[0]);
                    }
                });

            }
        });
    }
}
