package com.am1105.yiyun.activity.ui.login;

/**
 * 登录结果
 */
class LoginResult {
}
