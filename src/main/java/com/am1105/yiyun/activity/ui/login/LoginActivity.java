/*
 * Login screen for an 11-character phone username, with password or SMS-code login chosen by
 * passwordMode. That flag decides which secret field is shown and read. Every text change goes to
 * LoginViewModel, and the LoginState it posts sets whether the login button is enabled and which
 * field errors appear. A login request goes out only when the agreement image is visible and both
 * values are non-empty. Sending an SMS code starts a countdown kept in a field, so that onDestroy
 * can cancel it.
 */
package com.am1105.yiyun.activity.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.FirstActivity;
import com.am1105.yiyun.activity.ForgetPsdActivity;
import com.am1105.yiyun.activity.RegistActivity;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.application.DemoApplication;
import com.am1105.yiyun.callback.DownloadListener2;
import com.am1105.yiyun.util.CodeCountDownTimer;
import com.am1105.yiyun.util.CommonUtils;
import com.am1105.yiyun.util.JsonParser;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;

/**
 * 登录页面.
 * 可以用用户名手机号进行密码登录和验证码登录
 */
public class LoginActivity extends BaseActivity {

    /**
     * Created through LoginViewModelFactory because the view model takes a repository in its
     * constructor.
     */
    private LoginViewModel loginViewModel;

    /**
     * Also selects which field validation and the login button read. It starts true, so the first
     * refreshLoginMode call shows the password field.
     */
    private boolean passwordMode = true;  // 密码输入还是验证码输入
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText smsInput;
    /**
     * Its visibility doubles as the agreement tick state: visible means ticked, and login checks
     * this before sending anything.
     */
    private ImageView protocolImage;

    private RelativeLayout smsButton;
    private TextView countdownText;
    /**
     * Replaced each time a code is sent successfully; null until then.
     */
    private CodeCountDownTimer countDownTimer;
    private TextView loginTypeText;
    private View forgetPsdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoApplication.getInstance().initGlide();
        DemoApplication.getInstance().initUpdate();
        DemoApplication.getInstance().markExiting();

        setContentView(R.layout.activity_login);
        loginViewModel = ViewModelProviders.of(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        protocolImage = (ImageView)e(R.id.protacal1);

        // Toggling this image is the only way the user ticks or unticks the agreement.
        a(R.id.protacalBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle visible/gone
                protocolImage.setVisibility( protocolImage.getVisibility() == View.VISIBLE ? View.GONE: View.VISIBLE);
            }
        });

        // 点击隐私协议查看
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both links; any id other than protacal, here protacal2,
                // opens the privacy policy.
                if (v.getId() == R.id.protacal) {
                    CommonUtils.openUserAgreement(j_2);
                } else {
                    CommonUtils.openPrivacyPolicy(j_2);
                }
            }
        };
        a(R.id.protacal,onClickListener);
        a(R.id.protacal2,onClickListener);

        loginTypeText = (TextView)findViewById(R.id.loginType);
        // Kept in a field so refreshLoginMode can change its visibility when the mode flips.
        forgetPsdView = b(R.id.forgetPsd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c(ForgetPsdActivity.createIntent(j_2));
            }
        });

        usernameInput = (EditText)findViewById(R.id.username);
        passwordInput = (EditText)findViewById(R.id.password);
        smsInput = (EditText)findViewById(R.id.psdInput);
        final Button loginButton = (Button) findViewById(R.id.login);

        // Kept in a field so refreshLoginMode and the SMS countdown can change its visibility and
        // clickability.
        smsButton = (RelativeLayout) a(R.id.getSmsBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the username at click time, so the number used is whatever is typed at
                // that moment.
                sendSmsCode(usernameInput.getText().toString());
            }
        });

        a(R.id.regist,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 pairs with case 100 in onActivityResult, which puts the
                // returned username into the field.
                a(RegistActivity.newIntent(j_2), 100);
            }
        });

        countdownText = (TextView)e(R.id.cutdownText);

        // 监视登录状态的状态数据
        loginViewModel.getState().observe(this, new Observer<LoginState>() {
            @Override
            public void onChanged(LoginState loginState) {
                // A null state is skipped so nothing below dereferences it.
                if (loginState == null) {
                    return;
                }
                // States built with LoginState(boolean) carry null errors, so they update the
                // button but leave any error already shown on a field in place.
                loginButton.setEnabled(loginState.isEnabled());
                if (loginState.getUsernameError() != null) {
                    usernameInput.setError(getString(loginState.getUsernameError()));
                }
                if (loginState.getPasswordError() != null) {
                    passwordInput.setError(getString(loginState.getPasswordError()));
                    // The password error goes to both fields because either one may be the visible
                    // secret input.
                    smsInput.setError(getString(loginState.getPasswordError()));
                }
            }
        });
        // 登录成功之后执行的动作
        loginViewModel.getResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(LoginResult loginResult) {

            }
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An edit in any of the three fields rechecks the username together with the field
                // of the current mode, so typing in the hidden field still triggers a check
                // against the visible one.
                loginViewModel.validateLogin(usernameInput.getText().toString(),
                        (passwordMode ? passwordInput : smsInput).getText().toString());
            }
        };
        usernameInput.addTextChangedListener(afterTextChangedListener);
        passwordInput.addTextChangedListener(afterTextChangedListener);
        smsInput.addTextChangedListener(afterTextChangedListener);

        // 点击软键盘的完成
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action logs in, and this path always reads passwordInput whatever
                // the mode. Returning false leaves the event unconsumed, so the system's default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login(usernameInput.getText().toString(),
                            passwordInput.getText().toString());
                }
                return false;
            }
        });

        // 点击登录按钮
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(usernameInput.getText().toString(),
                        (passwordMode ? passwordInput : smsInput).getText().toString());
            }
        });

        // 切换密码/验证码
        a(R.id.psdLogin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag first so refreshLoginMode and later reads see the new mode.
                passwordMode = !passwordMode;
                refreshLoginMode();
            }
        });

        // Applies the initial mode so the views match passwordMode before any input.
        refreshLoginMode();
    }
    /**
     * Shows exactly one of the password and SMS fields from passwordMode, and sets the SMS button,
     * the forgot-password view and the mode label from the same flag.
     */
    private void refreshLoginMode() {
        smsInput.setVisibility(passwordMode ? View.GONE:View.VISIBLE);
        smsButton.setVisibility(passwordMode ? View.VISIBLE:View.GONE);
        passwordInput.setVisibility(passwordMode ? View.VISIBLE:View.GONE);
        forgetPsdView.setVisibility(passwordMode ? View.INVISIBLE:View.VISIBLE);
        loginTypeText.setText(passwordMode ? "密码登录":"验证码登录");
    }

    /**
     * Checks run in order: agreement ticked, then a validation pass that updates the errors and
     * the button, then non-empty values. The request proceeds when both strings are non-empty, so
     * a password of 3 characters still gets past this method after validation flags it.
     */
    private void login(String username,String password) {
        // 是否勾选了隐私协议
        boolean tick = protocolImage.getVisibility() == View.VISIBLE;
        if (!tick) {
            c("请先查看隐私协议和用户协议并勾选");
            return;
        }
        // Reads the fields directly to update the error display, apart from the username and
        // password arguments.
        loginViewModel.validateInput(usernameInput.getText().toString(),
                (passwordMode ? passwordInput : smsInput).getText().toString());
        if (username.isEmpty() || password.isEmpty()) {
            return;
        }
        b("");
        if (passwordMode) {
            AccountApi.loginWithSms(username, password, new c() {
                @Override
                public void a(int requestId, String result, Boolean isSuccess) {
                    w();
                    if (isSuccess) {
                        JsonParser.getDataString(result);

                        f(R.string.welcome);
                        c(FirstActivity.createIntent(j_2));
                        finish();
                    } else {
                        c(result);
                    }
                }
            });
        } else {
            AccountApi.loginWithPassword(username, password, new c() {
                @Override
                public void a(int requestId, String result, Boolean isSuccess) {
                    w();
                    if (isSuccess) {
                        JsonParser.getDataString(result);

                        f(R.string.welcome);
                        c(FirstActivity.createIntent(j_2));
                        finish();
                    } else {
                        c(result);
                    }
                }
            });
        }
    }

    /**
     * Builds an intent that starts this screen from any context.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode(String mobile) {
        // Validating first lets an invalid number also show its error on the username field.
        loginViewModel.validateInput(usernameInput.getText().toString(),
                passwordInput.getText().toString());
        // Rejects only empty input or input under 11 characters. A 10-character input stops here,
        // while a 12-character one passes this check.
        if (TextUtils.isEmpty(mobile) || mobile.length()<11) {
            f(R.string.invalid_username);
            return;
        }
        AccountApi.sendLoginSms(mobile, 10, new c() {
            @Override
            public void a(int requestId, String result, Boolean isSuccess) {
                if (isSuccess) {
                    f(R.string.sms_send);
                    countDownTimer = new CodeCountDownTimer(60000, 1000, new DownloadListener2() {
                        @Override
                        public void onProgress(long progress) {
                            // progress is divided by 1000 and shown with 秒, so a value of 45000
                            // displays as 45秒.
                            countdownText.setText(progress/1000+"秒");
                        }

                        @Override
                        public void onStart() {
                            // This callback makes the button clickable again and shows the retry
                            // label.
                            smsButton.setClickable(true);
                            countdownText.setText("重新获取");
                        }
                    });
                    countDownTimer.start();
                    // Clicking stays off after the countdown starts, so no second code can be
                    // requested until the listener's onStart turns it back on.
                    smsButton.setClickable(false);
                } else {
                    c(result);
                }
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data is read. A missing extra gives null, which the text
        // field shows as empty.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 100:
                    String usernameString = data.getStringExtra("RESULT_STRING");
                    usernameInput.setText(usernameString);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any countdown started by sendSmsCode before the activity goes away. The null check
        // covers the case where no code was ever sent.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

}
