/*
 * Validates login input and publishes the outcome as LoginState through LiveData that the login
 * screen observes; it also exposes a result LiveData. The username must be 11 characters after
 * trimming, and the password more than 5. validateInput posts an error state for a bad username.
 * validateLogin only ever posts an enabled state, so typing alone never shows errors.
 */
package com.am1105.yiyun.activity.ui.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.data.LoginRepository;

public class LoginViewModel extends ViewModel {

    // 登录输入框的状态
    private MutableLiveData<LoginState> stateLiveData = new MutableLiveData<>();
    // 登录结果
    private MutableLiveData<LoginResult> resultLiveData = new MutableLiveData<>();

    private LoginRepository repository;

    LoginViewModel(LoginRepository repository) {
        this.repository = repository;
    }

    LiveData<LoginState> getState() {
        return stateLiveData;
    }

    LiveData<LoginResult> getResult() {
        return resultLiveData;
    }

    /**
     * With a valid username but a short password, nothing is posted and the previous state
     * remains.
     */
    public void validateInput(String username, String password) {
        if (!isValidPhone(username)) {
            stateLiveData.setValue(new LoginState(R.string.invalid_username, null));
        } else if (isValidPassword(password)) {
            stateLiveData.setValue(new LoginState(true));
        }
    }

    public void validateLogin(String username, String password) {
        if (isValidPhone(username) && isValidPassword(password)) {
            stateLiveData.setValue(new LoginState(true));

        }
    }

    // 用户名需为11位手机号
    private boolean isValidPhone(String username) {
        if (username == null) {
            return false;
        }
        if (username.trim().isEmpty() || username.trim().length()!=11) {
            return false;
        }
        return true;
    }

    // 密码长度需大于5
    private boolean isValidPassword(String password) {
        // For example "12345" fails and "123456" passes; leading and trailing spaces don't count.
        return password != null && password.trim().length() > 5;
    }
}
