/*
 * Base list adapter that keeps one ViewHolder per row view and leaves filling it to subclasses
 * through bindViewHolder. Its filter returns the list unchanged, so constraints have no effect.
 */
package com.velrevio.tree;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseTreeAdapter<T> extends FilterableListAdapter<T>{
	
	public BaseTreeAdapter(Context context, int viewId,
			List<T> list) {
		super(context, viewId, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent,
								T t) {
		// The holder is cached in the view's tag, so a recycled view skips creating one;
		// convertView must not be null here.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (null == holder) {
			holder = new ViewHolder(position, convertView, parent);
			convertView.setTag(holder);
		}
		bindViewHolder(holder, t);
		return convertView;
	}

	public abstract void bindViewHolder(ViewHolder viewHolder, T t);
	
	@Override
	protected List<T> filter(List<T> list,
			CharSequence constraint, Object... args) {
		return list;
	}
	
	public static final class ViewHolder{
		public final ViewGroup parent;
		/**
		 * Set when the holder is created and kept unchanged when the view is recycled for another
		 * row.
		 */
		public final int position;
		public final View itemView;
		private final SparseArray<View> views = new SparseArray<View>();
		
		public ViewHolder(int position,View itemView,ViewGroup parent){
			this.position = position;
			this.itemView=itemView;
			this.parent = parent;
		}
		
	}
}
