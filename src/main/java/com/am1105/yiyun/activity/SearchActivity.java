/*
 * Lets the user submit a query in a SearchView, sends it through BookApi.searchBooks and lists the
 * returned books. Tapping a result opens BookDetailActivity for that BookInfo. Nothing is fetched
 * on start: o is empty and all work happens on submit.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.adapter.SearchResultAdapter;
import com.am1105.yiyun.api.BookApi;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.util.JsonParser;
import com.chad.library.adapter.base.BaseQuickAdapter;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;

public class SearchActivity extends BaseActivity {

    private SearchView searchView;
    private RecyclerView resultList;
    private SearchResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        n();
        o();
        p();
    }

    /**创建intent
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @Override
    public void n() {
        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchView = e(R.id.searchView);
        // Drops focus from the query field as the screen opens.
        searchView.clearFocus();

        resultList = e(R.id.recycleView);
        resultList.setLayoutManager(new LinearLayoutManager(j_2, LinearLayoutManager.VERTICAL, false));
        // Starts with null data; rows come only from successful searches.
        adapter = new SearchResultAdapter(R.layout.view_search_result_item, null);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The adapter only ever receives BookInfo rows through setNewData, so this cast
                // matches.
                BookListBean.DataAll.BookInfo bookInfo = (BookListBean.DataAll.BookInfo) adapter.getData().get(position);
                c(BookDetailActivity.createIntent(j_2, bookInfo));
            }
        });
        resultList.setAdapter(adapter);
    }

    @Override
    public void o() {
    }

    @Override
    public void p() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search(s);
                searchView.clearFocus();
                return true;
            }

            // Returning true consumes every change without searching, so queries run only on
            // submit.
            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
    }

    void search(String query) {
        // Empty or null queries are ignored and no request is sent.
        if (TextUtils.isEmpty(query))
            return;

        b("搜索中...");

        // 1018 is sent as the request code and checked again in the callback, so a reply carrying
        // any other code is dropped before anything else runs.
        BookApi.searchBooks(query, 1018, new c() {
            @Override
            public void a(int requestCode, String resultStr, Boolean done) {
                if (requestCode != 1018)
                    return;

                w();
                if (done) {
                    BookListBean bookListBean = JsonParser.parseBookList(resultStr);

                    // An empty or unparsable result only shows the no-data message and returns, so
                    // the previous results stay in the list.
                    if (bookListBean == null || bookListBean.getData() == null || bookListBean.getData().getRows() == null || bookListBean.getData().getRows().size() == 0) {
                        SearchActivity.this.f(R.string.no_data);
                        return;
                    }

                    adapter.setNewData(bookListBean.getData().getRows());
                } else c(resultStr);
            }
        });
    }
}
