/*
 * Shelf page fragment built on the shared book-list base. It shows the list from
 * BookShelfViewModel and puts up a placeholder when the list is empty. Tapping a book's action
 * fetches it through CommonUtils.openBook, shows percentage progress on that item's bar, and opens
 * the reader once the file arrives. refresh lets callers reload the list, but only after
 * onCreateView has run.
 */
package com.am1105.yiyun.activity.ui.shelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.ui.home.BookListViewModel;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.booklist.BookListBase;
import com.am1105.yiyun.util.CommonUtils;
import com.am1105.yiyun.util.FileDownloader;
import com.xuexiang.xupdate.widget.NumberProgressBar;

import java.io.File;

/**
 * 书库页面
 */
public class BookShelfFragment extends BookListBase {

    public static BookShelfFragment newInstance() {
        return new BookShelfFragment();
    }

    /**
     * Set at the end of onCreateView; refresh checks it so it never acts before the views exist.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.book_shelf_fragment);
        initView();
        loadBookList();
        onPageShown();
        loaded = true;
        return rootView;
    }

    @Override
    public void loadBookList() {
        super.loadBookList();
        // Set after each load so an empty list shows the no-data layout, attached to the
        // recyclerView's parent.
        adapter.setEmptyView(R.layout.view_no_data, (ViewGroup) recyclerView.getParent());
    }

    @Override
    protected void startDownload(BookListBean.DataAll.BookInfo info, NumberProgressBar progressBar) {
        CommonUtils.openBook(activity, info, new FileDownloader.DownloadListener2() {
            @Override
            public void onSuccess(File file) {
                // Each download callback moves its view updates into runUiThread, because the
                // callback may arrive off the UI thread.
                runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.openReader(activity, file.getAbsolutePath(),info);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onProgress(float progress, long total,String filename) {
                // progress is a fraction scaled to a percent, so 0.37 becomes 37. The int cast
                // truncates, so 0.999 gives 99.
                int percent = (int) (progress*100);
                runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(percent);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                showShortToast("error:" + e.getMessage());
                runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the bar so a failed download leaves no stale progress showing.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_bookshelf);
    }

    @Override
    protected BookListViewModel createPresenter() {
        // Scoped to this fragment through ViewModelProvider, so the loaded list survives
        // configuration changes.
        return new ViewModelProvider(this).get(BookShelfViewModel.class);
    }

    @Override
    protected boolean useTopLine() {
        return true;
    }

    /**
     * Does nothing until onCreateView has set loaded, since the refresh layout doesn't exist
     * before then.
     */
    public void refresh() {
        if (loaded) {
            refreshLayout.n();
        }
    }

}
