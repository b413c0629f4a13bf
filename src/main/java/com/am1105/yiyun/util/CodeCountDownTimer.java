/*
 * Passes Android's CountDownTimer callbacks to one DownloadListener2; SmsCodeHelper builds it with
 * 60000 ms and a 1000 ms interval.
 */
package com.am1105.yiyun.util;

import android.os.CountDownTimer;

import com.am1105.yiyun.callback.DownloadListener2;

/**
 * 验证码倒计时: 每次计时回调剩余毫秒, 结束时回调 onStart (可以重新获取)
 */
public class CodeCountDownTimer extends CountDownTimer {
    /**
     * Must be non-null; both callbacks use it without a check.
     */
    private final DownloadListener2 listener;

    public CodeCountDownTimer(long millisInFuture, long countDownInterval, DownloadListener2 listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onProgress(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        listener.onStart();
    }
}
