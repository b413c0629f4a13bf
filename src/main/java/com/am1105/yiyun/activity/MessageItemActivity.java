/*
 * Shows one notice passed through the intent. createIntent puts the Notify under the
 * android.intent.extra.INTENT key, and initData reads it back with the same key to fill the title,
 * content and time views. initView only binds the back button.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.bean.NotifyBean;

import zuo.biao.library.base.BaseActivity;

public class MessageItemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_item);
        initView();
        initData();
        initEvent();
    }

    public static Intent createIntent(Context context, NotifyBean.DataDTO.Notify notify){
        return new Intent(context, MessageItemActivity.class).putExtra("android.intent.extra.INTENT", notify);
    }

    public void initView() {
        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void initData() {
        // The time view gets only the text before the first space of publishDatetime; a value with
        // no space is shown whole.
        NotifyBean.DataDTO.Notify notify = (NotifyBean.DataDTO.Notify) getIntent().getSerializableExtra("android.intent.extra.INTENT");
        ((TextView)e(R.id.title)).setText(notify.getTitle());
        ((TextView)e(R.id.content)).setText(notify.getContent());
        ((TextView) e(R.id.time)).setText(notify.getPublishDatetime().split(" ")[0]);
    }

    public void initEvent() {

    }
}
