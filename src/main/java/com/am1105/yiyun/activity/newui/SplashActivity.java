/*
 * Shows the agreement panel until the stored start-protocol flag reads 1. Agreeing stores the flag
 * and continues; declining closes the page and stores nothing. start hands a callback to the
 * reader's runWhenReady, and that callback picks the next screen from the stored token and
 * finishes this page.
 */
package com.am1105.yiyun.activity.newui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.FirstActivity;
import com.am1105.yiyun.activity.ui.login.LoginActivity;
import com.am1105.yiyun.storage.PrefManager;
import com.am1105.yiyun.util.CommonUtils;
import com.syteria.reader.ReaderApp;

import zuo.biao.library.base.BaseActivity;

/**
 * 启动页: 第一次启动时先同意用户协议和隐私政策, 然后等阅读器初始化完成, 有token进首页, 否则进登录页
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (PrefManager.getInstance().getStartProtocol() == 1) {
            start();
            return;
        }
        e(R.id.protocolLayout).setVisibility(View.VISIBLE);
        a(R.id.protacal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openUserAgreement(j_2);
            }
        });
        a(R.id.protacal2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openPrivacyPolicy(j_2);
            }
        });
        a(R.id.disagreeBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored, so the panel appears again on the next launch.
                finish();
            }
        });
        a(R.id.agreeBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before start, so every later launch goes straight to start.
                PrefManager.getInstance().markStartProtocolShown();
                e(R.id.protocolLayout).setVisibility(View.GONE);
                start();
            }
        });
    }

    // 书架进度来自阅读器的书架(BookListAdapter), 所以等阅读器后台初始化完成再进入
    private void start() {
        ReaderApp.getInstance3().runWhenReady(new Runnable() {
            @Override
            public void run() {
                // When x() returns false the callback does nothing and this page stays.
                if (!x()) return;
                // Any non-empty stored token counts as logged in; it is not checked with the
                // server here.
                boolean loggedIn = !TextUtils.isEmpty(PrefManager.getInstance().getToken());
                c(loggedIn ? FirstActivity.createIntent(j_2) : LoginActivity.newIntent(j_2));
                finish();
            }
        });
    }
}
