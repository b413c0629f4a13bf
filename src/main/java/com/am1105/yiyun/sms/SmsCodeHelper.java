/*
 * Wraps AccountApi.sendLoginSms for a screen's code button. On success it shows a toast, starts a
 * 60-second timer ticking each second that writes the remaining seconds into countdownText, and
 * makes the button unclickable until the timer finishes. On failure it toasts the result text.
 * cancel stops the running timer.
 */
package com.am1105.yiyun.sms;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.callback.CountDownListener;
import com.am1105.yiyun.util.CodeCountDownTimer;

import zuo.biao.library.a.c;

/**
 * 发送验证码, 成功后按钮倒计时60秒
 */
public class SmsCodeHelper {
    private final Context context;
    private final RelativeLayout smsButton;
    private final TextView countdownText;
    /**
     * Replaced by each successful send; null before the first send and after cancel.
     */
    private CodeCountDownTimer countDownTimer;

    public SmsCodeHelper(Context context, RelativeLayout smsButton, TextView countdownText) {
        this.context = context;
        this.smsButton = smsButton;
        this.countdownText = countdownText;
    }

    /** tag 20 为注册验证码, 其他为登录验证码; 结果总是转给 callback */
    public void sendVerifyCode(String phone, int tag, final c callback) {
        AccountApi.sendLoginSms(phone, tag, new c() {
            @Override
            public void a(int requestCode, String result, Boolean isSuccess) {
                if (isSuccess) {
                    Toast.makeText(context, R.string.sms_send, Toast.LENGTH_SHORT).show();
                    countDownTimer = new CodeCountDownTimer(60000, 1000, new CountDownListener() {
                        @Override
                        public void onProgress(long l) {
                            // Integer division drops the fraction, so 45300 ms remaining shows
                            // 45秒.
                            countdownText.setText(l / 1000 + "秒");
                        }

                        @Override
                        public void onStart() {
                            // CodeCountDownTimer calls onStart from onFinish, so this runs when
                            // the 60 seconds are up.
                            smsButton.setClickable(true);
                            countdownText.setText("重新获取");
                        }
                    });
                    countDownTimer.start();
                    smsButton.setClickable(false);
                } else {
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                }
                callback.a(requestCode, result, isSuccess);
            }
        });
    }

    /** 页面销毁时停止倒计时 */
    public void cancel() {
        // Does nothing when no timer exists, so it may be called before any send or more than
        // once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
