package com.velrevio.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over its own copy of a list, so callers can change the rows through getList() and
 * then call refresh(). Rows are inflated from viewId and bound by getItemView.
 */
public abstract class FilterableListAdapter<T> extends BaseAdapter {
	private final Context context;
	private final int viewId;
	private final List<T> list;

	public FilterableListAdapter(Context context, int viewId, List<T> list) {
		this.context = context;
		this.viewId = viewId;
		this.list = new ArrayList<T>(list);
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent, T t);

	protected abstract List<T> filter(List<T> list, CharSequence constraint, Object... args);

	public List<T> getList() {
		return list;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(viewId, parent, false);
		}
		return getItemView(position, convertView, parent, getItem(position));
	}
}
