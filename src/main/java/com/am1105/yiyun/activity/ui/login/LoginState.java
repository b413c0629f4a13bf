/*
 * Immutable snapshot of the login form. It holds either error string resource ids for the username
 * and password, with submitting off, or no errors with an explicit enabled flag.
 */
package com.am1105.yiyun.activity.ui.login;

/**
 * 登录的输入状态
 */
class LoginState {
    private Integer usernameError;
    private Integer passwordError;
    // 是否可以提交
    private boolean enabled;

    LoginState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        // Any state that carries errors disables submitting.
        this.enabled = false;
    }

    LoginState(boolean enabled) {
        this.usernameError = null;
        this.passwordError = null;
        this.enabled = enabled;
    }

    Integer getUsernameError() {
        return usernameError;
    }

    Integer getPasswordError() {
        return passwordError;
    }

    boolean isEnabled(){ return enabled; }
}
