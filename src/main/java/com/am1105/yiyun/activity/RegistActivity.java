/*
 * Registration screen that collects name, school, phone, SMS code and password, checks them and
 * submits them with AccountApi.register. The school list is fetched in o and kept in schoolList.
 * It feeds the picker opened from the school button and maps the chosen school name back to an id
 * at submit time. A shared TextWatcher keeps the register button enabled only while all five
 * fields hold text, and regist relies on that state as well as on the agreement image being
 * visible. The SMS helper is created on the first tap of its button and cancelled in onDestroy.
 */
package com.am1105.yiyun.activity;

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

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.SchoolBean;
import com.am1105.yiyun.sms.SmsCodeHelper;
import com.am1105.yiyun.util.CommonUtils;
import com.am1105.yiyun.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;
import zuo.biao.library.ui.d;

public class RegistActivity extends BaseActivity {

    private EditText nameEdit, schoolEdit, phoneEdit, smsEdit, passwordEdit;
    private RelativeLayout smsButton;
    private TextView countdownText;
    /**
     * Its visibility is the agreement tick: tapping protacalBtn toggles it, and regist refuses to
     * submit while it is hidden.
     */
    private ImageView protocolImage;
    /**
     * Null until the school request succeeds; both getSchoolId and the picker depend on it.
     */
    private List<SchoolBean> schoolList;
    private Button registButton;
    private RelativeLayout tipLayout;
    private SmsCodeHelper smsTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        n();
        o();
        p();
    }

    /**创建intent
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, RegistActivity.class);
    }

    @Override
    public void n() {
        protocolImage = e(R.id.protacal1);
        a(R.id.protacalBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocolImage.setVisibility(protocolImage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.protacal)
                    CommonUtils.openUserAgreement(j_2);
                else CommonUtils.openPrivacyPolicy(j_2);
            }
        };
        a(R.id.protacal, listener);
        a(R.id.protacal2, listener);

        a(R.id.scholls, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no list yet, no picker opens and the list is requested again instead. The
                // user has to tap a second time once it arrives, because loadSchoolList only
                // stores the result.
                if (schoolList != null && schoolList.size() != 0) {
                    final List<String> schoolNames = new ArrayList<>();
                    for (SchoolBean schoolBean : schoolList) {
                        schoolNames.add(schoolBean.name);
                    }

                    // The names are built in schoolList order, so the index which also matches the
                    // SchoolBean. Only the name is copied into schoolEdit; the id is looked up by
                    // name at submit time.
                    d dialog = new d(j_2, schoolNames.toArray(new String[schoolNames.size()]), 111, new d.a_2() {
                        @Override
                        public void a(int resultCode, int which, String result) {
                            schoolEdit.setText(schoolNames.get(which));
                        }
                    });
                    dialog.show();
                } else {
                    b("");
                    loadSchoolList();
                }
            }
        });
        registButton = a(R.id.regist, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regist();
            }
        });

        a(R.id.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipLayout.setVisibility(View.GONE);
            }
        });

        a(R.id.login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the typed phone number back to the caller under RESULT_STRING with
                // RESULT_OK, even when the field is empty.
                p = new Intent().putExtra("RESULT_STRING", phoneEdit.getText().toString());
                setResult(RESULT_OK, p);
                finish();
            }
        });

        tipLayout = e(R.id.registTip);

        nameEdit = e(R.id.name);
        schoolEdit = e(R.id.school);
        phoneEdit = e(R.id.phone);
        smsEdit = e(R.id.sms);
        passwordEdit = e(R.id.psd);

        smsButton = a(R.id.getSmsBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built lazily on the first tap. By then countdownText has been assigned at the
                // end of n, so it is already set when passed in.
                if (smsTimer == null)
                    smsTimer = new SmsCodeHelper(j_2, smsButton, countdownText);

                if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    phoneEdit.setError(getString(R.string.invalid_username));
                    return;
                }
                smsTimer.sendVerifyCode(phoneEdit.getText().toString(), 20, new c() {
                    @Override
                    public void a(int requestCode, String resultStr, Boolean done) {
                        if (!done) {
                            // Only a failure whose message contains the text saying this phone
                            // user already exists opens the tip layout; other failures do nothing
                            // here.
                            if (!TextUtils.isEmpty(resultStr) && resultStr.contains("该手机用户已经存在")) {
                                tipLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
        countdownText = e(R.id.cutdownText);
    }

    /**
     * Checks run in this order: agreement tick, button state, password length, school id. Only
     * after all four pass is the request sent.
     */
    private void regist() {
        boolean isProtacal = protocolImage.getVisibility() == View.VISIBLE;
        if (!isProtacal) {
            c("请查看隐私协议和用户协议后勾选同意");
            return;
        }

        // Needed because the keyboard Done action also calls regist. A disabled button means at
        // least one of the five fields is empty.
        if (!registButton.isEnabled())
            return;

        b("");
        final String phone = phoneEdit.getText().toString(), sms = smsEdit.getText().toString(),
                school = schoolEdit.getText().toString(), name = nameEdit.getText().toString(), psd = passwordEdit.getText().toString();
        // Only the six-character minimum is checked here; for example, "12345" is rejected before
        // any request is made.
        if (psd.length() < 6) {
            c("密码长度6-18位");
            w();
            return;
        }
        // getSchoolId returns -1111 when the list never loaded, or when the school text matches no
        // name exactly, for example after the user types it by hand.
        int sid = getSchoolId(school);
        if (sid == -1111) {
            c("院校选择异常");
            w();
            return;
        }

        AccountApi.register(name, sid + "", phone, sms, psd, new c() {
            @Override
            public void a(int requestCode, String resultStr, Boolean done) {
                w();
                if (done) {
                    f(R.string.regist_success);
                    c(FirstActivity.createIntent(j_2));
                    finish();
                } else c(resultStr);
            }
        });
    }

    /**
     * Linear search by exact, case-sensitive name. It returns the id of the first match, or -1111
     * when schoolList is null or nothing matches.
     */
    private int getSchoolId(String schoolName) {
        if (schoolList == null)
            return -1111;
        for (SchoolBean _sb : schoolList) {
            if (_sb.name.equals(schoolName))
                return _sb.id;
        }
        return -1111;
    }

    @Override
    public void o() {
        loadSchoolList();
    }

    /**
     * Shared by o and the school button. On success it only replaces schoolList and does not open
     * the picker.
     */
    private void loadSchoolList() {
        AccountApi.getSchoolList(new c() {
            @Override
            public void a(int requestCode, String resultStr, Boolean done) {
                w();
                if (done) {
                    schoolList = JsonParser.parseSchoolList(resultStr);
                } else {
                    c(resultStr);
                }
            }
        });
    }

    @Override
    public void p() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        nameEdit.addTextChangedListener(textWatcher);
        schoolEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
        smsEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default Done handling continue after regist has been
                // called.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    regist();
                return false;
            }
        });
    }

    /**
     * Two separate checks: any empty field disables the button, and all five filled enables it.
     * For example, with name, school, phone and password set but SMS empty, the button stays
     * disabled until the code is typed.
     */
    void updateButtonState() {
        String name = nameEdit.getText().toString(),
                school = schoolEdit.getText().toString(),
                phone = phoneEdit.getText().toString(),
                sms = smsEdit.getText().toString(),
                psd = passwordEdit.getText().toString();

        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(school)
                || TextUtils.isEmpty(psd) || TextUtils.isEmpty(sms)
                || TextUtils.isEmpty(name)) {
            registButton.setEnabled(false);
        }

        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(school)
                && !TextUtils.isEmpty(psd) && !TextUtils.isEmpty(sms)
                && !TextUtils.isEmpty(name)) {
            registButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // smsTimer is null unless the SMS button was tapped, hence the check.
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        super.onDestroy();
    }
}
