/*
 * Shows the table of contents as an expandable list built on ZLTreeAdapter, with the current
 * chapter in red and each entry's page number taken from PositionStore. refresh, first called from
 * onActivityCreated, builds a new TocItemAdapter over the book's TOCTree, selects the current
 * chapter and keeps it in currentItem. getView compares each node with currentItem by identity to
 * pick its color. A tap (runTreeItem) or context-menu option 1 jumps to the entry's paragraph,
 * option 0 expands or collapses it, and a back button hides FBReader.tocPanel.
 */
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

import androidx.fragment.app.ListFragment;

import org.geometerplus.android.fbreader.FBReader;
import org.galvovik.position.PositionStore;
import org.geometerplus.android.fbreader.ZLTreeAdapter;
import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.text.view.TextCursor;
import org.geometerplus.zlibrary.ui.android.R;

public class TocListFragment extends ListFragment implements Refreshable {
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
          super.handleMessage(msg);
}};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();

		TextCursor cursor = fbreader.getTextView()
				.getStartCursor();
		int paraIndex = cursor.getParagraphIndex();
		boolean isEnd = cursor.isEndOfParagraph();
	}

	/**
	 * Chapter the reader was in at the last refresh; a row is red only when its node is this same
	 * object.
	 */
	private TocTree currentItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toc, container, false);
		ImageView backButton = (ImageView)view.findViewById(R.id.back_read_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click does nothing while FBReader.tocPanel is null.
				if(FBReader.tocPanel != null)FBReader.tocPanel.hide();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// refresh must wait until here, because the adapter is built on getListView(), which needs
		// the created view.
		this.refresh();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 0 and 1 match the entries added in onCreateContextMenu: 0 toggles the subtree and 1
		// jumps to the entry. Any other id goes to the default handling.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		TocTree data = treeAdapter
				.getItem(menuInfo.position);
		switch (item.getItemId()) {
		default:
			return super.onContextItemSelected(item);
		case 0:
			treeAdapter.expandOrCollapseTree(data);
			return true;
		case 1:
			treeAdapter.goToItem(data);
			return true;
		}
	}

	private TocItemAdapter treeAdapter;

	@Override
	public void refresh() {
		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		// Without a loaded book, the previous adapter and currentItem are kept as they were.
		if(fbreader.bookModel == null) return;
		TocTree tocTree = fbreader.bookModel.TOCTree;
		// The list view is handed to the ZLTreeAdapter constructor; this fragment never calls
		// setListAdapter itself.
		treeAdapter = new TocItemAdapter(tocTree);
		TocTree current = fbreader.getCurrentChapter();
		treeAdapter.selectItem(current);
		this.currentItem = current;
	}

	private final class TocItemAdapter extends
			ZLTreeAdapter {
		TocItemAdapter(TocTree tree) {
			super(TocListFragment.this.getListView(), tree);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Leaf entries get no menu. For a branch, option 0 reads "collapseTree" or
			// "expandTree" from the tocView resources depending on isOpen, and option 1 is the
			// read-text entry.
			TocTree node = getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			if (!node.hasChildren()) {
				return;
			}
			menu.setHeaderTitle(node.getText());
			ZLResource resource = ZLResource.resource("tocView");
			String menuOption = resource.getResource(
					isOpen(node) ? "collapseTree" : "expandTree").getValue();
			menu.add(0, 0, 0, menuOption);
			menu.add(0, 1, 0, resource.getResource("readText").getValue());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.toc_tree_item, parent, false);
			}

			TocTree node = getItem(position);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.toc_tree_item_icon);
			setIcon(icon, node);
			TextView textView = (TextView) convertView
					.findViewById(R.id.toc_tree_item_text);
			textView.setText(node.getText());

			textView.setTextColor(node == currentItem ? Color.RED : Color.BLACK);
			// Until hasOpenStateChanged reports true, each closed node that is drawn gets
			// expanded, opening the tree as rows are shown.
			if (!isOpen(node) && !hasOpenStateChanged())
				expandOrCollapseTree(node);

			
			TextView numText = (TextView) convertView
					.findViewById(R.id.toc_tree_num_text);

			TocTree.Reference reference = node.getReference();
			// Entries without a reference show an empty number; others show the page PositionStore
			// maps their paragraph index to.
			if (reference != null) {
				int page = PositionStore
						.indexForPage(TocListFragment.this.getActivity(), reference.ParagraphIndex);
				numText.setText(page + "");
			} else {
				numText.setText("");
			}

			return convertView;
		}

		/**
		 * Requires a loaded book and an FBReader host. Unlike TocFragment.goToReference, it
		 * neither remembers the previous position nor repaints, and it sends message 10 before the
		 * jump instead of after it.
		 */
		void goToItem(TocTree data) {
			TocTree.Reference reference = data.getReference();
			if (reference != null) {
				FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
				fbreader.bookModel.getTextModel().getParagraphsNumber();
				FBReader fbr = (FBReader) TocListFragment.this.getActivity();
				fbr.getHandler().obtainMessage(10)
						.sendToTarget();
				fbreader.getTextView().gotoPosition(reference.ParagraphIndex, 0, 0);
				fbreader.storePosition();
			}
		}

		@Override
		protected boolean runTreeItem(
				TocTree item) {
			// If the base class handles the item, it stops there; otherwise the entry is opened.
			// True is returned either way.
			if (super.runTreeItem(item)) {
				return true;
			}
			goToItem(item);
			return true;
		}
	}
}
