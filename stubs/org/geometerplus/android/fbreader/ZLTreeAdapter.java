// Stand-in for the org.geometerplus reader engine (not available): a list adapter over a tree of
// contents showing the entries of the open branches. It attaches itself to its list; a click opens
// or closes a branch, or runs the entry.
package org.geometerplus.android.fbreader;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.zlibrary.ui.android.R;

public abstract class ZLTreeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener {
	private final ListView list;
	private final TocTree root;
	private final Set<TocTree> openItems = new HashSet<TocTree>();
	private final List<TocTree> items = new ArrayList<TocTree>();
	private boolean openStateChanged;

	protected ZLTreeAdapter(ListView list, TocTree root) {
		this.list = list;
		this.root = root;
		openItems.add(root);
		list.setAdapter(this);
		list.setOnItemClickListener(this);
		list.setOnCreateContextMenuListener(this);
		rebuild();
	}

	private void rebuild() {
		items.clear();
		add(root);
		notifyDataSetChanged();
	}

	private void add(TocTree tree) {
		for (TocTree t : tree.subtrees()) {
			items.add(t);
			if (openItems.contains(t)) {
				add(t);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TocTree getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isOpen(TocTree tree) {
		return openItems.contains(tree);
	}

	/** Whether the reader has opened or closed a branch yet. */
	public boolean hasOpenStateChanged() {
		return openStateChanged;
	}

	public void expandOrCollapseTree(TocTree tree) {
		if (!tree.hasChildren()) {
			return;
		}
		if (!openItems.remove(tree)) {
			openItems.add(tree);
		}
		openStateChanged = true;
		rebuild();
	}

	/** Opens the branches above an entry and scrolls the list to it. */
	public void selectItem(TocTree tree) {
		if (tree == null) {
			return;
		}
		for (TocTree p = tree.Parent; p != null; p = p.Parent) {
			openItems.add(p);
		}
		rebuild();
		list.setSelection(Math.max(0, items.indexOf(tree)));
	}

	public void setIcon(ImageView icon, TocTree tree) {
		icon.setImageResource(!tree.hasChildren() ? R.drawable.ic_list_group_empty
				: isOpen(tree) ? R.drawable.ic_list_group_open : R.drawable.ic_list_group_closed);
	}

	/** Opens or closes a branch; says whether the click was used so. */
	protected boolean runTreeItem(TocTree tree) {
		if (!tree.hasChildren()) {
			return false;
		}
		expandOrCollapseTree(tree);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		runTreeItem(getItem(position));
	}
}
