package com.velrevio;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.v;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.az;
import org.geometerplus.zlibrary.b.c.ai;
import org.geometerplus.zlibrary.ui.android.R;

/**
 * Contents list. refresh builds an adapter over the whole TOC tree and marks the reader's current
 * entry.
 */
public class TocListFragment extends v implements Refreshable {
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
          super.handleMessage(msg);
}};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		org.geometerplus.fbreader.c.j fbreader = (org.geometerplus.fbreader.c.j) org.geometerplus.zlibrary.a.a.a_2.o();

		ai cursor = fbreader.g_4
				.U();
		int paraIndex = cursor.getParagraphIndex();
		boolean isEnd = cursor.isEndOfParagraph();
	}

	private org.geometerplus.zlibrary.a.n.a_2<?> currentItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toc, container, false);
		ImageView backButton = (ImageView)view.findViewById(R.id.back_read_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click does nothing while FBReader.q is null.
				if(FBReader.q != null)FBReader.q.c();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.refresh();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		org.geometerplus.fbreader.b.b_2 data = (org.geometerplus.fbreader.b.b_2) treeAdapter
				.a(menuInfo.position);
		// Ids come from onCreateContextMenu: 0 is the expand/collapse entry and 1 is the read-text
		// entry.
		switch (item.getItemId()) {
		default:
			return super.onContextItemSelected(item);
		case 0:
			treeAdapter.a((org.geometerplus.zlibrary.a.n.a_2) data);
			return true;
		case 1:
			treeAdapter.goToItem(data);
			return true;
		}
	}

	private TocItemAdapter treeAdapter;

	@Override
	public void refresh() {
		org.geometerplus.fbreader.c.j fbreader = (org.geometerplus.fbreader.c.j) org.geometerplus.zlibrary.a.a.a_2.o();
		// With no book model loaded, the previous adapter and currentItem are left unchanged.
		if(fbreader.i == null) return;
		org.geometerplus.fbreader.b.b_2 tocTree = fbreader.i.TOCTree;
		treeAdapter = new TocItemAdapter(tocTree);
		org.geometerplus.fbreader.b.b_2 current = fbreader.l();
		// The current entry goes to the adapter and is also kept for the red highlight in getView.
		treeAdapter.e(current);
		this.currentItem = current;
	}

	private final class TocItemAdapter extends
			az {
		TocItemAdapter(org.geometerplus.fbreader.b.b_2 tree) {
			super(TocListFragment.this.a(), tree);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			org.geometerplus.fbreader.b.b_2 node = (org.geometerplus.fbreader.b.b_2) a(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			// Leaf entries get no context menu.
			if (!node.hasChildren()) {
				return;
			}
			menu.setHeaderTitle(node.getText());
			org.geometerplus.zlibrary.a.m.b_2 resource = org.geometerplus.zlibrary.a.m.b_2.b("tocView");
			String menuOption = resource.a(
					d(node) ? "collapseTree" : "expandTree").b();
			menu.add(0, 0, 0, menuOption);
			menu.add(0, 1, 0, resource.a("readText").b());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.toc_tree_item, parent, false);
			}

			org.geometerplus.fbreader.b.b_2 node = (org.geometerplus.fbreader.b.b_2) a(position);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.toc_tree_item_icon);
			a(icon, node);
			TextView textView = (TextView) convertView
					.findViewById(R.id.toc_tree_item_text);
			textView.setText(node.getText());

			// Compared by identity, so only the exact node object stored by the last refresh is
			// highlighted.
			textView.setTextColor(node == currentItem ? Color.RED : Color.BLACK);
			if (!d(node) && !a())
				c(node);

			
			TextView numText = (TextView) convertView
					.findViewById(R.id.toc_tree_num_text);

			// The page number is looked up from the entry's reference every time a row is bound.
			int page = org.a.a.e
					.a(TocListFragment.this.getActivity(), node.getReference().a);
			numText.setText(page + "");

			return convertView;
		}

		/**
		 * Here message 10 is queued before the position change, the reverse of the order in
		 * TocFragment.goToReference. Entries without a reference are ignored.
		 */
		void goToItem(org.geometerplus.fbreader.b.b_2 data) {
			org.geometerplus.fbreader.b.b_2.a_2 reference = data.getReference();
			if (reference != null) {
				org.geometerplus.fbreader.c.j fbreader = (org.geometerplus.fbreader.c.j) org.geometerplus.zlibrary.a.a.a_2.o();
				fbreader.i.getTextModel().c();
				FBReader fbr = (FBReader) TocListFragment.this.getActivity();
				fbr.w().obtainMessage(10)
						.sendToTarget();
				fbreader.g_4.b(reference.a, 0, 0);
				fbreader.h();
			}
		}

		/**
		 * Clicks that the base class does not consume move the reader to that entry. The method
		 * always reports the click as handled.
		 */
		@Override
		protected boolean a(
				org.geometerplus.zlibrary.a.n.a_2<?> item) {
			if (super.a(item)) {
				return true;
			}
			goToItem((org.geometerplus.fbreader.b.b_2) item);
			return true;
		}
	}
}
