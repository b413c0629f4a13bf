/*
 * Lists notifications in a pull-to-refresh list and reports the unread count to the host
 * FirstActivity. NotificationsViewModel loads the data, and the observer added in initData fills
 * NotifyPageAdapter and recounts unread items on each emission. Refreshing starts a load. Tapping
 * an item opens it, marks it read and reloads, so the count and red dots update through the same
 * observer. initView must run before initData and initListener, because both use refreshLayout and
 * notifyAdapter.
 */
package com.am1105.yiyun.activity.ui.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.FirstActivity;
import com.am1105.yiyun.activity.MessageItemActivity;
import com.am1105.yiyun.adapter.NotifyPageAdapter;
import com.am1105.yiyun.api.BookApi;
import com.am1105.yiyun.bean.NotifyBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import zuo.biao.library.a.c;
import zuo.biao.library.base.b_2;

public class NotificationsFragment extends b_2 {

	private NotificationsViewModel viewModel;

	private RecyclerView recyclerView;
	private SmartRefreshLayout refreshLayout;
	private NotifyPageAdapter notifyAdapter;
	private boolean viewCreated = false;

	public static NotificationsFragment newInstance() {
		return new NotificationsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		super.onCreateView(inflater, container, b);
		setContentView(R.layout.fragment_notifications);
		initView();
		initData();
		initListener();
		viewCreated = true;
		return rootView;
	}


	public void initView() {
		// The button is hidden right after its listener is attached. Opening search casts the host
		// to FirstActivity.
		View bt = a(R.id.search_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FirstActivity)getActivity()).openSearch();
			}
		});
		bt.setVisibility(View.GONE);
		((TextView) b(R.id.text_home)).setText(getString(R.string.title_notify));
		recyclerView = (RecyclerView) b(R.id.recycleView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		refreshLayout = (SmartRefreshLayout) b(R.id.refreshLayout);
		refreshLayout.a(true);
		// Starts with no data; rows arrive only through the observer in initData.
		notifyAdapter = new NotifyPageAdapter(R.layout.view_notification_list_item, null);
		recyclerView.setAdapter(notifyAdapter);
	}

	public void initData() {
		viewModel = ViewModelProviders.of(this).get(NotificationsViewModel.class);
		viewModel.getNotifyData().observe(this, new Observer<NotifyBean>() {
			@Override
			public void onChanged(NotifyBean notifyBean) {
				i();
				refreshLayout.m();
				// Missing or empty rows return before setNewData, so the adapter keeps whatever it
				// showed before and the unread count is not updated.
				if (notifyBean == null || notifyBean.getData() == null ||
						notifyBean.getData().getRows() == null ||
						notifyBean.getData().getRows().size() == 0) {
					c(R.string.no_data);
					return;
				}
				// Counts rows whose isRead is false; for three rows read false, true, false,
				// FirstActivity gets 2. The cast requires the host activity to be FirstActivity.
				int count = 0;
				for (NotifyBean.DataDTO.Notify notify : notifyBean.getData().getRows()) {
					if (!notify.isRead) {
						count++;
					}
				}
				// 设置消息数量
                ((FirstActivity)getActivity()).setMsgCount(count);
				notifyAdapter.setNewData(notifyBean.getData().getRows());
			}
		});
		refreshLayout.a(new com.scwang.smartrefresh.layout.d.c() {
			@Override
			public void a_(RefreshLayout refreshLayout) {
				// Each refresh gesture starts one load, and the observer above handles the result.
				viewModel.loadNotify();
				NotificationsFragment.this.a("");
			}
		});
		refreshLayout.n();
	}

	public void initListener() {
		notifyAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				final NotifyBean.DataDTO.Notify notify = (NotifyBean.DataDTO.Notify) notifyAdapter.getData().get(position);
				// The detail screen opens before the read mark is sent. Only a successful mark
				// reloads, and that reload clears the red dot and lowers the count through the
				// observer.
				toActivity(MessageItemActivity.createIntent(activity, notify));
				BookApi.markNoticeRead(notify.getId().intValue(), 1212121, new c() {
					@Override
					public void a(int code, String msg, Boolean data) {
						if (data) {
							viewModel.loadNotify();
						}
					}
				});
			}
		});
	}

}
