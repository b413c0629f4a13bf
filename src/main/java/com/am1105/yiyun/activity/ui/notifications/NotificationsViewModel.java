/*
 * Holds the notification list as LiveData; loadNotify requests it through BookApi.getBookChapters
 * and parses the response text into a NotifyBean.
 */
package com.am1105.yiyun.activity.ui.notifications;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.api.BookApi;
import com.am1105.yiyun.bean.NotifyBean;

import zuo.biao.library.a.c;

public class NotificationsViewModel extends ViewModel {

	private MutableLiveData<NotifyBean> notifyLiveData;

	public NotificationsViewModel() {
		notifyLiveData = new MutableLiveData<>();
	}

	public LiveData<NotifyBean> getNotifyData() {
		return notifyLiveData;
	}

	public void loadNotify() {
		// The array lets the callback swap in the parsed bean. If data is false, an empty
		// NotifyBean is emitted instead of null, so observers must check its contents.
		final NotifyBean[] notifyBean = {new NotifyBean()};
		BookApi.getBookChapters(111, new c() {
			@Override
			public void a(int code, String msg, Boolean data) {
				if (data) {
					notifyBean[0] = JSONObject.parseObject(msg, NotifyBean.class);
				}
				notifyLiveData.setValue(notifyBean[0]);
			}
		});
	}

}
