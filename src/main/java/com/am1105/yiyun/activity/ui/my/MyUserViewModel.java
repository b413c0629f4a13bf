/*
 * Holds the current user's info as LiveData and refreshes it through AccountApi.getUserInfo;
 * loadUserInfo emits one value each time the request's callback fires.
 */
package com.am1105.yiyun.activity.ui.my;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.UserInfoBean;

import zuo.biao.library.a.c;

public class MyUserViewModel extends ViewModel {
	private MutableLiveData<UserInfoBean> userInfoLiveData;

	public MyUserViewModel() {
		userInfoLiveData = new MutableLiveData<>();
	}

	public LiveData<UserInfoBean> getUserInfo() {
		return userInfoLiveData;
	}

	public void loadUserInfo() {
		// A one-element array lets the anonymous callback replace the value. When data is false,
		// the callback emits this fresh, empty UserInfoBean rather than null.
		final UserInfoBean[] userInfoBean = {new UserInfoBean()};
		AccountApi.getUserInfo(111, new c() {
			@Override
			public void a(int code, String msg, Boolean data) {
				if (data) {
					userInfoBean[0] = JSONObject.parseObject(msg, UserInfoBean.class);
				}
				userInfoLiveData.setValue(userInfoBean[0]);
			}
		});
	}
}
