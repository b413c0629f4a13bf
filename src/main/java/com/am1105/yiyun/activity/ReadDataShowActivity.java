/*
 * Fetches reading data through AccountApi.myReadData, writes the total book count and the
 * formatted total duration into three text views, and lays the returned books out in a
 * three-column grid. onCreate runs n, o and p in that order, so the views and adapter exist before
 * the request is sent. The response callback rebuilds the item list from scratch. It tags each
 * book with view type 3, inserts a full-width type 2 item between groups of three, and appends one
 * type 4 item at the end. The span lookup set up in n turns those types into grid widths.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.R;
import com.am1105.yiyun.adapter.BookReadDataListAdapter;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.bean.ReadDataBean;
import com.am1105.yiyun.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;

public class ReadDataShowActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private BookReadDataListAdapter adapter;
    private TextView bookCountText, hoursText, minutesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_data_show);

        n();
        o();
        p();
    }

    /**创建intent
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ReadDataShowActivity.class);
    }

    @Override
    public void n() {
        recyclerView = e(R.id.recycleView);

        // Each row has three spans. The lookup below gives types 1, 2 and 4, and every position
        // while the adapter has no data, the full width of 3. Every other item (the type 3 books)
        // takes one span, so three books share a row.
        final GridLayoutManager layoutManager = new GridLayoutManager(j_2, 3, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.getItemViewType(position) == 1 ||
                        adapter.getItemViewType(position) == 2 ||
                        adapter.getItemViewType(position) == 4 ||
                        adapter.getData() == null ||
                        adapter.getData().size() == 0) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with null data; rows arrive only when the request in o succeeds.
        adapter = new BookReadDataListAdapter(null, j_2);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        bookCountText = e(R.id.readBookCount);
        hoursText = e(R.id.readTimeHours);
        minutesText = e(R.id.readTimeMin);

        TextView textHome = e(R.id.text_home);
        textHome.setText(getString(R.string.read_data));

        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void o() {
        AccountApi.myReadData(new c() {
            @Override
            public void a(int requestCode, String resultStr, Boolean done) {
                if (done) {
                    ReadDataBean dataBean = JSONObject.parseObject(resultStr, ReadDataBean.class);
                    // When any level of the response is missing, this returns before the count and
                    // time views are written as well, so they keep whatever they already showed.
                    if (dataBean == null || dataBean.getData() == null || dataBean.getData().getBookList() == null)
                        return;

                    bookCountText.setText(dataBean.getData().getTotalBookCount() + "");
                    // formatDuration yields an array whose index 0 goes to the hours view and
                    // index 1 to the minutes view.
                    String[] time = CommonUtils.formatDuration(dataBean.getData().getTotalDuration().intValue());
                    hoursText.setText(time[0]);
                    minutesText.setText(time[1]);

                    BookListBean bookListBean = new BookListBean(dataBean);
                    List<BookListBean.DataAll.BookInfo> bookList = new ArrayList<>();
                    // Example with 7 rows: type 2 items are added before indices 3 and 6, giving
                    // B0 B1 B2 X B3 B4 B5 X B6, then the closing type 4 item, 10 entries in all.
                    for (int i = 0; i < bookListBean.getData().getRows().size(); i++) {
                        if (i != 0 && (i % 3 == 0)) {
                            BookListBean.DataAll.BookInfo bookInfo = new BookListBean.DataAll.BookInfo();
                            bookInfo.viewType = 2;
                            bookList.add(bookInfo);
                        }

                        bookListBean.getData().getRows().get(i).viewType = 3;
                        bookList.add(bookListBean.getData().getRows().get(i));
                    }

                    // The closing type 4 item is added even when there are no rows, so the list
                    // then holds just this one full-width entry.
                    BookListBean.DataAll.BookInfo bookInfo = new BookListBean.DataAll.BookInfo();
                    bookInfo.viewType = 4;
                    bookList.add(bookInfo);

                    adapter.setNewData(bookList);
                } else
                    c(resultStr);
            }
        });
    }

    @Override
    public void p() {
    }
}
