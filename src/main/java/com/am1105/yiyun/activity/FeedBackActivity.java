/*
 * Shows the feedback screen. onCreate sets the layout and runs initView, initData and initEvent in
 * that order. Only initView does any work: it sets the title text to the feedback string and binds
 * the back button to onBackPressed.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.am1105.yiyun.R;

import zuo.biao.library.base.BaseActivity;

public class FeedBackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        initView();
        initData();
        initEvent();
    }

    /**
     * Builds an explicit intent with no extras, since nothing is read from the intent here.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FeedBackActivity.class);
    }

    public void initView() {
        ((TextView)e(R.id.text_home)).setText(getString(R.string.feedback));
        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void initData() {

    }

    public void initEvent() {

    }
}
