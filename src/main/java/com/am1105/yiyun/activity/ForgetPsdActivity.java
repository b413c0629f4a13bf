/*
 * Resets a password using a phone number, an SMS code and a new password. initView wires the back,
 * submit and SMS buttons, plus one TextWatcher that enables submit only while all three fields are
 * non-empty. requestSms checks the phone number, asks AccountApi for a reset SMS and, on success,
 * starts a 60-second CodeCountDownTimer and makes the SMS button unclickable. submit checks the
 * fields again before calling AccountApi.resetPassword. onDestroy cancels any timer still held.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.callback.CountDownListener;
import com.am1105.yiyun.util.CodeCountDownTimer;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;

public class ForgetPsdActivity extends BaseActivity {

    private EditText smsEdit, passwordEdit, phoneEdit;
    private Button submitBtn;
    private RelativeLayout smsBtnLayout;
    private TextView countdownText;
    /**
     * Null until an SMS request succeeds; each later success replaces it with a new timer.
     */
    private CodeCountDownTimer countDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psd);
        initView();
        initData();
        initEvent();
    }

    public void initView() {
        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitBtn = (Button) a(R.id.regist, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        passwordEdit = (EditText) e(R.id.psd);
        smsEdit = (EditText) e(R.id.sms);
        phoneEdit = (EditText) e(R.id.phone);

        smsBtnLayout = (RelativeLayout) a(R.id.getSmsBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSms(phoneEdit.getText().toString());
            }
        });
        countdownText = (TextView) e(R.id.cutdownText);

        // One watcher is shared by all three fields, so editing any one of them rechecks all
        // three.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only emptiness is checked here; the length minimums are enforced in submit and
                // requestSms.
                if (passwordEdit.getText().toString().length() > 0 && smsEdit.getText().toString().length() > 0 && phoneEdit.getText().toString().length() > 0) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
            }
        };
        passwordEdit.addTextChangedListener(textWatcher);
        smsEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Checks run in the order phone, code, password and stop at the first failure; a 10-character
     * phone fails before the code is looked at. The phone needs at least 11 characters and the
     * password at least 6.
     */
    private void submit() {
        String phoneNumber = phoneEdit.getText().toString();
        String smsCode = smsEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            f(R.string.invalid_username);
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            c("请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            c("请输入新的密码，密码长度6-18位");
            return;
        }
        // b("") is called before the request and w() first thing in the callback, so the two are
        // paired around the call on both success and failure.
        b("");
        AccountApi.resetPassword(phoneNumber, password, smsCode, new c() {
            @Override
            public void a(int requestCode, String resultJson, Boolean succeed) {
                w();
                if (succeed) {
                    c("密码修改成功");
                    // Only success closes the screen; on failure the raw resultJson goes to c and
                    // the fields keep their contents.
                    finish();
                } else {
                    c(resultJson);
                }
            }
        });
    }

    /**
     * Same 11-character minimum as submit; nothing else about the number is checked before the
     * request.
     */
    private void requestSms(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            f(R.string.invalid_username);
            return;
        }

        AccountApi.sendResetPasswordSms(phoneNumber, new c() {
            @Override
            public void a(int requestCode, String resultJson, Boolean succeed) {
                if (succeed) {
                    f(R.string.sms_send);
                    // 60000 ms total with 1000 ms ticks. onProgress shows the remaining whole
                    // seconds, so l=42500 shows 42. onStart makes the SMS button clickable again
                    // and resets its text.
                    countDownTimer = new CodeCountDownTimer(60000, 1000, new CountDownListener() {
                        @Override
                        public void onProgress(long l) {
                            countdownText.setText(l / 1000 + "秒");
                        }

                        @Override
                        public void onStart() {
                            smsBtnLayout.setClickable(true);
                            countdownText.setText("重新获取");
                        }
                    });
                    countDownTimer.start();
                    // Made unclickable after the timer starts; the listener's onStart is the only
                    // place that makes it clickable again.
                    smsBtnLayout.setClickable(false);
                } else {
                    c(resultJson);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // cancel is called on any timer still held when the screen closes, and the field is
        // cleared so the listener that writes to countdownText is not left pointing at this
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ForgetPsdActivity.class);
    }

    public void initData() {

    }

    public void initEvent() {

    }
}
