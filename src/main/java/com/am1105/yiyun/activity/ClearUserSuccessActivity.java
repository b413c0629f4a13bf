/*
 * Shows the screen that follows an account being cleared. Its only action is the confirm button,
 * which calls AccountApi.logoutAndExit with j_2. initView binds no back button, and initData and
 * initEvent are empty, so that confirm call is the only exit this screen itself offers.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;

import zuo.biao.library.base.BaseActivity;

public class ClearUserSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_user_success);
        initView();
        initData();
        initEvent();
    }


    public void initView() {
        a(R.id.confirmBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountApi.logoutAndExit(j_2);
            }
        });
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ClearUserSuccessActivity.class);
    }

    public void initData() {

    }

    public void initEvent() {

    }
}
