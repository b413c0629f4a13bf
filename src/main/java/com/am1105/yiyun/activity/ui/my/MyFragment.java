/*
 * Shows the signed-in user's name and school, and sends each button on the profile screen to
 * another activity or dialog. onCreateView runs initView before initData, so every view lookup and
 * listener exists before the MyUserViewModel observer writes into the name and school views. The
 * observer keeps the last valid UserInfoBean in userInfo, which the profile button needs.
 * onActivityResult reloads the user when that profile screen returns with request code 100.
 */
package com.am1105.yiyun.activity.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.AboutUsActivity;
import com.am1105.yiyun.activity.ClearUserSuccessActivity;
import com.am1105.yiyun.activity.FeedBackActivity;
import com.am1105.yiyun.activity.ReadDataShowActivity;
import com.am1105.yiyun.activity.UserActivity;
import com.am1105.yiyun.activity.WIFITransferActivity;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.UserInfoBean;

import zuo.biao.library.a.c;
import zuo.biao.library.base.b_2;
import zuo.biao.library.ui.a_2;

/**
 * 我的
 *
 */
public class MyFragment extends b_2 {
	/**
	 * Scoped to this fragment by ViewModelProviders, so it outlives configuration changes and
	 * keeps the last emitted user.
	 */
	private MyUserViewModel viewModel;
	/**
	 * Stays null until a response with a non-empty status and non-null data arrives; later invalid
	 * responses leave the previous value in place.
	 */
	private UserInfoBean userInfo;
	private boolean viewCreated = false;

	public static MyFragment newInstance() {
		return new MyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		super.onCreateView(inflater, container, b);
		setContentView(R.layout.fragment_my);
		initView();
		initData();
		initExtra();
		viewCreated = true;
		return rootView;
	}

	public void initView() {
		((TextView) b(R.id.text_home)).setText(getString(R.string.title_my));
		b(R.id.search_button).setVisibility(View.GONE);
		b(R.id.topline).setVisibility(View.INVISIBLE);
		a(R.id.moreBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the first valid load there is nothing to pass to UserActivity, so the tap
				// is ignored.
				if (userInfo == null) {
					return;
				}
				// Request code 100 is the code that onActivityResult checks; when UserActivity
				// finishes with RESULT_OK, the user is reloaded.
				a(UserActivity.newIntent(activity, userInfo), 100);
			}
		});
		a(R.id.loginOutBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new a_2(activity, "退出登录", "确定退出登录？", true, 0, new a_2.a_3() {
					@Override
					public void a(int position, boolean isEdit) {
						// Logout runs only when the callback reports isEdit true and position 0;
						// any other combination leaves the user signed in.
						if (isEdit == false) {
							return;
						}
						if (position == 0) {
							AccountApi.logoutAndExit(activity);
						}
					}
				})).show();
			}
		});
		a(R.id.feedbackBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toActivity(FeedBackActivity.createIntent(activity));
			}
		});
		a(R.id.aboutUsBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toActivity(AboutUsActivity.createIntent(activity));
			}
		});
		a(R.id.readDataBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toActivity(ReadDataShowActivity.newIntent(activity));
			}
		});
		a(R.id.wifiTransfer, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toActivity(WIFITransferActivity.createIntent(activity));
			}
		});
		a(R.id.delAccountBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new a_2(activity, "确认注销", "注销意味着您将无法继续使用该账号，也无法继续阅读已下载的书籍。",
						"确认注销", "放弃注销", 0, new a_2.a_3() {
					@Override
					public void a(int position, boolean isEdit) {
						// The account is closed only when isEdit is true. The success screen opens
						// inside the logoff callback, which does not inspect code, msg or data.
						if (isEdit) {
							AccountApi.logoff(activity, new c() {
								@Override
								public void a(int code, String msg, Boolean data) {
									MyFragment.this.toActivity(ClearUserSuccessActivity.createIntent(activity));

								}
							});
						}

					}
				})).show();
			}
		});
	}

	public void initData() {
		// loadUserInfo is called before observe. LiveData hands an observer the latest value when
		// it becomes active, so a result set in between is not lost.
		viewModel = ViewModelProviders.of(this).get(MyUserViewModel.class);
		viewModel.loadUserInfo();
		a("");
		viewModel.getUserInfo().observe(this, new Observer<UserInfoBean>() {
			@Override
			public void onChanged(UserInfoBean userInfoBean) {
				i();
				// An empty status or missing data counts as no result, so the name and school
				// views and userInfo keep their previous contents.
				if (userInfoBean == null || TextUtils.isEmpty(userInfoBean.getStatus()) || userInfoBean.getData() == null) {
					return;
				}
				userInfo = userInfoBean;
				((TextView) b(R.id.name)).setText(userInfoBean.getData().getName());
				((TextView) b(R.id.school)).setText(userInfoBean.getData().getSchoolName());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return for request code 100, the code the profile button uses, starts a
		// fresh load; any other result keeps the shown data.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 100) {
			viewModel.loadUserInfo();
			a("");
		}
	}

	public void initExtra() {

	}

}
