/*
 * Shows the loaded book's table of contents as a multi-level tree and moves the reader to an entry
 * when it is tapped. onCreateView builds a TocTreeAdapter over the top-level subtrees of the
 * global FBReaderApp's TOCTree and registers this fragment as the node click listener. A click
 * goes to goToReference, which remembers the current start position, jumps to the entry's
 * paragraph, stores the position, sends message 10 to the hosting FBReader's handler and repaints
 * the widget. Each row is drawn in bindViewHolder: an icon for its expand state indented by level,
 * the entry text, red when it is the current chapter, and a number column.
 */
package com.velrevio;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrevio.tree.BaseTreeAdapter;
import com.velrevio.tree.NLevelTreeView;

import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public class TocFragment extends Fragment implements Refreshable,
		NLevelTreeView.OnTreeNodeClickListener {
	TocTreeAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
	}

	/**
	 * Entries without a reference are ignored. The hosting activity must be an FBReader, because
	 * it is cast to reach its handler.
	 */
	void goToReference(TocTree tocItem) {
		TocTree.Reference ref = tocItem.getReference();

		if (ref != null) {
			FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
			fbreader.bookModel.getTextModel().getParagraphsNumber();
			FBReader fbr = (FBReader) this.getActivity();
			// The start cursor is wrapped and remembered before gotoPosition moves it, so it
			// records the place the reader left.
			fbreader.rememberPosition(new FixedTextPosition(fbreader.getTextView().getStartCursor()));
			// Both trailing offsets are 0, so the reader lands at the very start of the referenced
			// paragraph.
			fbreader.getTextView().gotoPosition(ref.ParagraphIndex, 0, 0);
			fbreader.storePosition();
			fbr.getHandler().obtainMessage(10)
					.sendToTarget();
			
			// The view widget must be a ZLAndroidWidget for this cast; the repaint runs after the
			// position is stored and the message is queued.
			ZLAndroidWidget wid = (ZLAndroidWidget)fbreader.getViewWidget();
			wid.repaint();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The mytoc layout must hold an NLevelTreeView with the id android.R.id.list. Unlike
		// bindViewHolder, this code assumes bookModel is already loaded.
		View view = inflater.inflate(R.layout.mytoc, container, false);
		NLevelTreeView lv = (NLevelTreeView) view
				.findViewById(android.R.id.list);
		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		TocTree tocTree = fbreader.bookModel.TOCTree;
		// The root node is not shown; its direct subtrees become the top-level rows.
		adapter = new TocTreeAdapter(this.getActivity(),
				R.layout.toc_tree_item, tocTree.subtrees());
		lv.setAdapter(adapter);
		lv.setOnTreeNodeClickListener(this);

		// Both callbacks are empty, so expanding or collapsing a node does no extra work here.
		NLevelTreeView.OnTreeNodeExpandListener listener = new NLevelTreeView.OnTreeNodeExpandListener() {
			@Override
			public void onNodeExpanding(NLevelTreeView v,
					List<TocTree> tree,
					TocTree node) {
			}

			@Override
			public void onNodeExpanded(NLevelTreeView v,
					List<TocTree> tree,
					TocTree node) {
			}
		};

		lv.setOnTreeNodeExpandListener(listener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void refresh() {
		// Relies on onCreateView having created the adapter first.
		this.adapter.refresh();
	}

	@Override
	public void onNodeClick(NLevelTreeView v, TocTree data) {
		goToReference(data);
	}

	/**
	 * Picks the open, closed or empty group icon, then indents by 25 pixels per level below the
	 * first: Level 1 gets no left padding, Level 3 gets 50. The right padding is always set to 0.
	 */
	protected final void updateIcon(ImageView icon, TocTree tocItem) {
		if (tocItem.hasChildren()) {
			if (tocItem.getIsExpanded()) {
				icon.setImageResource(R.drawable.ic_list_group_open);
			} else {
				icon.setImageResource(R.drawable.ic_list_group_closed);
			}
		} else {
			icon.setImageResource(R.drawable.ic_list_group_empty);
		}
		icon.setPadding((tocItem.Level - 1) * 25, icon.getPaddingTop(), 0,
				icon.getPaddingBottom());
	}

	private final class TocTreeAdapter extends
			NLevelTreeView.NLevelTreeAdapter {
		public TocTreeAdapter(Context context, int itemID,
				List<TocTree> items) {
			super(context, itemID, items);
		}

		@Override
		public void bindViewHolder(BaseTreeAdapter.ViewHolder holder, TocTree object) {
			View openBook = holder.itemView;
			// Any exception while binding is caught and logged under the tag "links", so the row
			// may be left only partly filled.
			try {
				updateIcon(
						(ImageView) openBook
								.findViewById(R.id.toc_tree_item_icon),
						object);
				TextView textView = (TextView) openBook
						.findViewById(R.id.toc_tree_item_text);
				textView.setText(object.getText());
				FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();

				// Without a loaded book the row keeps its icon and text but skips the color and
				// number steps.
				if(fbreader.bookModel == null) return;

				TocTree current = fbreader.getCurrentChapter();

				// highlight the entry the reader is currently in
				if (current != null) {
					// Entries are matched by paragraph index, so two entries pointing to the same
					// paragraph are both drawn red. When there is no current chapter the text
					// color is left as it was.
					if (current.getReference() != null && object.getReference() != null
							&& current.getReference().ParagraphIndex == object.getReference().ParagraphIndex) {
						textView.setTextColor(Color.RED);
					} else {
						textView.setTextColor(Color.BLACK);
					}
				}
				TextView textNum = (TextView) openBook
						.findViewById(R.id.toc_tree_num_text);
				// getNumPercent supplies the text of the right-hand number column.
				textNum.setText(object.getNumPercent());
			} catch (Exception ex) {
				Log.e("links", ex.getMessage());
			}
		}
	}
}
