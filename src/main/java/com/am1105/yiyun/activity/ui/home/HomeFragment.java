/*
 * Home page fragment built on the shared book-list base. In onCreateView it sets its layout,
 * builds the views, starts loading the list and marks the page shown. The list comes from a
 * HomeViewModel scoped to this fragment. Tapping a book's download action here opens that book's
 * detail screen instead of downloading it.
 */
package com.am1105.yiyun.activity.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProviders;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.BookDetailActivity;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.booklist.BookListBase;
import com.xuexiang.xupdate.widget.NumberProgressBar;

/**
 * 首页. 书籍列表
 */
public class HomeFragment extends BookListBase {


    public static HomeFragment newInstance() {
        return new HomeFragment();
    }


    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.fragment_home);

        initView();
        loadBookList();
        onPageShown();
        loaded = true;

        return rootView;
    }

    @Override
    protected void startDownload(BookListBean.DataAll.BookInfo info, NumberProgressBar progressBar) {
        View imageView = rootView.findViewById(R.id.mianImg);
        Pair pairs[] = {
                new Pair(imageView,"mainImg"),
                new Pair(rootView.findViewById(R.id.title),"name"),
        };

        // The chosen book travels to the detail screen inside the intent built by
        // BookDetailActivity.createIntent.
        Intent intent = BookDetailActivity.createIntent(getContext(),info);
        toActivity(intent);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_home);
    }

    @Override
    protected BookListViewModel createPresenter() {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // is returned across configuration changes.
        return ViewModelProviders.of(this).get(HomeViewModel.class);
    }

    @Override
    protected boolean useTopLine() {
        // Returns false where the shelf page returns true, so the base class treats the two pages
        // differently for this option.
        return false;
    }
}
