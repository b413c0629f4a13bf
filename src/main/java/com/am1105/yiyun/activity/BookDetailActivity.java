/*
 * Shows one book passed in through the intent and lets the user add it to the shelf or open it for
 * reading. createIntent stores the BookInfo under the "data" extra, and initData reads it back
 * into the book field, which the click handlers set up in initView use later. Opening goes through
 * CommonUtils.openBook with a download listener that drives progressBar and, on finish, passes the
 * file path to CommonUtils.openReader. Adding to the shelf broadcasts ACTION_REFRESH_BOOK_SHELF,
 * and finish calls cancel on the shared FileDownloader.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.util.CommonUtils;
import com.am1105.yiyun.util.FileDownloader;
import com.bumptech.glide.Glide;
import com.xuexiang.xupdate.widget.NumberProgressBar;

import java.io.File;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;

public class BookDetailActivity extends BaseActivity {

    /**
     * Set once in initData from the "data" extra, then read by the add-to-shelf and start handlers
     * when they are clicked.
     */
    private BookListBean.DataAll.BookInfo book;
    private NumberProgressBar progressBar;

    /**
     * BookInfo goes in through the Serializable putExtra overload, and initData reads it back with
     * getSerializableExtra under the same "data" key.
     */
    public static Intent createIntent(Context context, BookListBean.DataAll.BookInfo book){
        return new Intent(context, BookDetailActivity.class).putExtra("data", book);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        initView();
        initData();
        initEvent();
    }

    public void initView() {
        progressBar = (NumberProgressBar) e(R.id.progressBar);
        // Max of 100 matches the percent computed in onProgress, so a progress of 0.42 fills the
        // bar to 42.
        progressBar.setMax(100);
        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        a(R.id.search_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c(SearchActivity.newIntent(j_2));
            }
        });
        a(R.id.addBookBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the ACTION_REFRESH_BOOK_SHELF broadcast reaches FirstActivity's
                // receiver, which reloads the bookshelf fragment; on failure the raw resultJson is
                // passed to c.
                AccountApi.addToBookShelf(book.getId(), new c() {
                    @Override
                    public void a(int requestCode, String resultJson, Boolean succeed) {
                        if(succeed){
                            f(R.string.have_added);
                            Intent intent = new Intent();
                            intent.setAction("ACTION_REFRESH_BOOK_SHELF");
                            sendBroadcast(intent);
                        }else{
                            c(resultJson);
                        }
                    }
                });
            }
        });
        a(R.id.startBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openBook(j_2, book, new FileDownloader.DownloadListener2() {
                    @Override
                    public void onProgress(float progress, long speed, String saveFilePath) {
                        // progress is treated as a fraction and scaled to the bar's 0 to 100
                        // range, with the cast truncating; for example 0.756 becomes 75.
                        int progress2 = (int) (progress*100);
                        // The bar changes are wrapped in a Runnable and handed to a, rather than
                        // touching the view directly inside the listener callback.
                        a(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress2);
                            }
                        });
                    }

                    @Override
                    public void onFinish(File file) {
                        a(new Runnable() {
                            @Override
                            public void run() {
                                // The reader is opened with the downloaded file's absolute path
                                // and the same book, then the bar is hidden again.
                                CommonUtils.openReader(j_2, file.getAbsolutePath(), book);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        // The message is built by string concatenation, so an exception with no
                        // message shows as "error:null".
                        c("error:"+ e.getMessage());
                        a(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        });
    }


    public void initData() {
        book = (BookListBean.DataAll.BookInfo) getIntent().getSerializableExtra("data");
        Glide.with(j_2).load(book.getCover()).into((ImageView) e(R.id.mianImg));
        ((TextView)e(R.id.bookName)).setText(book.getName());
        ((TextView)e(R.id.bookAuthor)).setText(book.getAuthor());
        ((TextView)e(R.id.introduceV)).setText(book.getIntroduction());
    }

    public void initEvent() {

    }


    @Override
    public void finish() {
        // Any close that goes through finish first calls cancel on the same FileDownloader
        // instance that the download started from startBtn runs on.
        FileDownloader.getInstance().cancel();
        super.finish();
    }
}
