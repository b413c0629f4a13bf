/*
 * Edits the user's name and school, starting from a UserInfoBean passed in the launching intent
 * under "data". Each change is sent at once through AccountApi.updateUserInfo. A successful save
 * updates the local userInfo and sets modified, and onBackPressed returns RESULT_OK only when that
 * flag is set. The school list is fetched only on first use; once it loads, the picker opens
 * straight away.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.SchoolBean;
import com.am1105.yiyun.bean.UserInfoBean;
import com.am1105.yiyun.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;
import zuo.biao.library.ui.d;

public class UserActivity extends BaseActivity {

    private EditText nameEdit;
    private UserInfoBean userInfo;
    private List<SchoolBean> schoolList;
    /**
     * Set after any successful save and never cleared; read in onBackPressed.
     */
    private boolean modified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        n();
        o();
        p();
    }

    /**创建intent
     */
    public static Intent newIntent(Context context, UserInfoBean userInfo) {
        // o reads this extra back with getSerializableExtra under the same "data" key.
        return new Intent(context, UserActivity.class).putExtra("data", userInfo);
    }

    @Override
    public void n() {
        TextView text_home = e(R.id.text_home);
        text_home.setText(getString(R.string.user_info));

        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        a(R.id.saveBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button sends the current name with the stored school id, and passes
                // true so a successful save also goes back.
                saveUserInfo(nameEdit.getText().toString(), userInfo.getData().getSchoolId(), true);
            }
        }).setVisibility(View.VISIBLE);

        a(R.id.cSchoolBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first tap with no list, the list is fetched; loadSchoolList opens the
                // picker itself once the request succeeds.
                if (schoolList == null || schoolList.size() == 0) {
                    b("");
                    loadSchoolList();
                } else showSchoolPicker();
            }
        });

        nameEdit = e(R.id.cNameBtn);
    }

    private void showSchoolPicker() {
        final List<String> schoolNames = new ArrayList<>();
        for (SchoolBean schoolBean : schoolList) {
            schoolNames.add(schoolBean.name);
        }
        d dialog = new d(j_2, schoolNames.toArray(new String[schoolNames.size()]),
                111, new d.a_2() {
            @Override
            public void a(int resultCode, int which, String result) {
                TextView s = e(R.id.school);
                s.setText(schoolNames.get(which));
                // which indexes both schoolNames and schoolList, because the names were built in
                // list order. The school text changes before the save result is known, and false
                // keeps the screen open.
                saveUserInfo(nameEdit.getText().toString(), schoolList.get(which).id, false);
            }
        });
        dialog.show();
    }

    private void loadSchoolList() {
        AccountApi.getSchoolList(new c() {
            @Override
            public void a(int requestCode, String resultStr, Boolean done) {
                w();
                if (done) {
                    schoolList = JsonParser.parseSchoolList(resultStr);
                    showSchoolPicker();
                } else {
                    c(resultStr);
                }
            }
        });
    }

    @Override
    public void o() {
        // Runs after n, so nameEdit already exists. The "data" extra must be present, since every
        // field below reads from it.
        userInfo = (UserInfoBean) getIntent().getSerializableExtra("data");
        nameEdit.setText(userInfo.getData().getName());
        TextView s = e(R.id.school),
                p = e(R.id.phone);
        s.setText(userInfo.getData().getSchoolName());
        p.setText(userInfo.getData().getTelphone());
    }

    @Override
    public void p() {
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    saveUserInfo(nameEdit.getText().toString(), userInfo.getData().getSchoolId(), false);
                return false;
            }
        });
    }

    private void saveUserInfo(final String name, final int sid, final boolean isFinish) {
        b("提交中");
        AccountApi.updateUserInfo(name, sid + "", new c() {
            @Override
            public void a(int requestCode, String resultStr, Boolean done) {
                w();
                if (done) {
                    modified = true;

                    // The local copy changes only after success, so later saves from the save
                    // button or the Done action send the new school id.
                    userInfo.getData().setSchoolId(sid);
                    userInfo.getData().setName(name);
                    nameEdit.setText(userInfo.getData().getName());
                    if (isFinish)
                        onBackPressed();
                } else {
                    c(resultStr);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only a screen that saved successfully at least once reports RESULT_OK; otherwise the
        // default result is left in place.
        if (modified)
            setResult(RESULT_OK);
        super.onBackPressed();
    }
}
