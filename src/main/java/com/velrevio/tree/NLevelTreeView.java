/*
 * Shows a TocTree as an expandable list, with the adapter's list holding the rows currently
 * visible in flattened order. A row click goes through toggleNode: an expanded node collapses, a
 * node without subtrees goes to the click listener, and any other node expands. Expanding inserts
 * the node's direct subtrees right after it, and collapsing removes the deeper rows that follow
 * it. Listeners hear before and after each change, and the adapter is refreshed last. An
 * NLevelTreeAdapter must be set before any click or call.
 */
package com.velrevio.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.TocTree;

public class NLevelTreeView extends ListView{

    /**
     * Nodes that are open now; toggleNode checks membership here, not the node's own flag, to
     * choose between collapse and expand.
     */
    private final List<TocTree> expandedNodes = new ArrayList<TocTree>();

	private NLevelTreeAdapter treeAdapter;
	private OnTreeNodeCollapseListener collapseListener;
	private OnTreeNodeExpandListener expandListener;
	private OnTreeNodeClickListener nodeClickListener;

	public NLevelTreeView(Context context) {
		super(context);
		init();
	}

	public NLevelTreeView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		init();
	}

	public NLevelTreeView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		init();
	}

	public static interface OnTreeNodeClickListener {
        void onNodeClick(NLevelTreeView treeView, TocTree node);
	}

    public static interface OnTreeNodeExpandListener {
        void onNodeExpanding(NLevelTreeView treeView, List<TocTree> expandedNodes, TocTree node);

        void onNodeExpanded(NLevelTreeView treeView, List<TocTree> expandedNodes, TocTree node);
    }

	public static interface OnTreeNodeCollapseListener {
        void onNodeCollapsing(NLevelTreeView treeView,
                              List<TocTree> expandedNodes, TocTree node);

        void onNodeCollapsed(NLevelTreeView treeView, List<TocTree> expandedNodes,
                             TocTree node);
	}

    public void collapseNode(TocTree node) {

        if (collapseListener != null) {
            collapseListener.onNodeCollapsing(this, expandedNodes, node);
        }

        expandedNodes.remove(node);
        node.setIsExpanded(false);

        // Example: with rows A(1), B(2), C(3), D(2), E(1), collapsing A starts at index 1, removes
        // B, C and D, and stops at E because E's level is not deeper than A's.
        final int start = treeAdapter.getList().indexOf(node) + 1;
        // removing a node shifts the next one into the same index
        for (int index = start; index < treeAdapter.getList().size(); ) {
            TocTree sub = treeAdapter.getList().get(index);
            if (sub.getLevel() <= node.getLevel()) {
                break;
            }
            treeAdapter.getList().remove(sub);
            // Descendants also leave expandedNodes and are marked closed, so reopening the node
            // shows only its direct children.
            expandedNodes.remove(sub);
            sub.setIsExpanded(false);
        }

        if (collapseListener != null) {
            collapseListener.onNodeCollapsed(this, expandedNodes, node);
        }

        treeAdapter.refresh();
    }

    public void expandNode(TocTree node) {

        if (expandListener != null) {
            expandListener.onNodeExpanding(this, expandedNodes, node);
        }

        expandedNodes.add(node);
        node.setIsExpanded(true);

        final int index = treeAdapter.getList().indexOf(node);
        // Only direct children are inserted, so the node must be collapsed first; an open node
        // would have its children inserted a second time.
        treeAdapter.getList().addAll(index + 1, node.subtrees());

        if (expandListener != null) {
            expandListener.onNodeExpanded(this, expandedNodes, node);
        }

        treeAdapter.refresh();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // The base ListView click handling runs first, then the tree toggles the same row.
        final boolean result = super.performItemClick(view, position, id);
        toggleNode(position);
        return result;
    }

    private void toggleNode(int position) {
        TocTree node = treeAdapter.getItem(position);
        if (expandedNodes.contains(node)) {
            collapseNode(node);
        } else {
            if (node.subtrees().size() == 0) {
                if (nodeClickListener != null) {
                    nodeClickListener.onNodeClick(this, node);
                }
            } else {
                expandNode(node);
            }
        }
    }

    @Override
    @Deprecated
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Row clicks drive expanding and collapsing, so a plain item listener is refused outright.
        throw new RuntimeException("For NLevelTreeView, use setOnTreeNodeClickListener() instead of setOnItemClickListener()");
    }

	public void setOnTreeNodeCollapseListener(
			OnTreeNodeCollapseListener listener) {
		collapseListener = listener;
	}

	public void setOnTreeNodeExpandListener(OnTreeNodeExpandListener listener) {
		expandListener = listener;
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		nodeClickListener = listener;
	}

	public void setAdapter(NLevelTreeAdapter adapter) {
        treeAdapter = adapter;
		super.setAdapter(adapter);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Rejecting other adapter types ensures that treeAdapter is set whenever the list has an
		// adapter.
		if (!(adapter instanceof NLevelTreeAdapter)) {
			throw new RuntimeException(
					"For NLevelTreeView, use setAdapter(TOCTreeAdapter) instead of setAdapter(ListAdapter)");
		}
		setAdapter((NLevelTreeAdapter) adapter);
	}


	private void init() {
	}

    public static abstract class NLevelTreeAdapter extends BaseTreeAdapter<TocTree> {
        public NLevelTreeAdapter(Context context, int viewId, List<TocTree> list) {
			super(context, viewId, list);
		}
	}
}
