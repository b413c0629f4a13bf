/*
 * Shows an exercise's pages as a grouped grid in which each Title page heads a group holding the
 * pages that follow it. bindData must run first with a non-empty page list, since it creates the
 * grid, the adapter and the item lists. refresh then clears the children and rebuilds the lists
 * for the current filter. The adapter reads titleItems, groupedItems and analyzeItems, and the
 * cell views it creates register themselves in cellViews through the attach and detach callbacks.
 * Drag and fling scrolls are forwarded to the ScrollListener, and page bitmaps come from the
 * BitmapProvider.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syteria.core.ui.HatGridView;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;

import java.util.ArrayList;

public class QzEduTestAnswersAnalyzeView extends FrameLayout {

	private ArrayList<QzEduTestCellView> cellViews = null;
	private Exercise examRecord;
	private ArrayList<Page> titleItems = null;
	/**
	 * One list per title page, holding the non-title pages after it; analyzeItems holds the same
	 * pages flattened in order.
	 */
	private ArrayList<ArrayList<Page>> groupedItems = null;
	private ArrayList<Page> analyzeItems = null;

	private QzEduTestQuestionsView.BitmapProvider questionsProvider;

	private TextView emptyView;

	/**
	 * 过滤类型
	 */
	public FilterType filter;

	public enum FilterType {
		All, Error, Favorite
	}

	private AnalyzeAdapter adapter = null;
	private ArrayList<View> cachedViews;
	private int pageOffset = 0;
	private HatGridView gridView;

	private ScrollListener scrollListener;

	/**
	 * Listener for user scroll.
	 */
	public interface ScrollListener {
		/**
		 * User scroll by drag/fling gesture.
		 */
		void onUserScroll();
	}

	public QzEduTestAnswersAnalyzeView(Context context) {
		super(context);
	}

	/**
	 * Bind data.
	 * 
	 * @param pr
	 *            parent rect.
	 * @param exr
	 *            examRecord data.
	 */
	public void bindData(Rect pr, Exercise exr, ScrollListener scrollListener,
			QzEduTestQuestionsView.BitmapProvider provider) {
		// On a null or empty page list it returns before creating anything, leaving the view
		// unbound.
		if (exr.pages == null || exr.pages.isEmpty()) {
			return;
		}
		this.scrollListener = scrollListener;
		questionsProvider = provider;
		cellViews = new ArrayList<QzEduTestCellView>();
		examRecord = exr;
		titleItems = new ArrayList<Page>();
		groupedItems = new ArrayList<ArrayList<Page>>();
		analyzeItems = new ArrayList<Page>();
		examRecord = exr;
		gridView = new HatGridView(getContext());
		gridView.setSeekEnabled(true);
		adapter = new AnalyzeAdapter(examRecord);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new LinearScrollView2.OnScrollListener() {
			@Override
			public void onScrollStateChanged(LinearScrollView2 view,
					LinearScrollView2.ScrollState oldState, LinearScrollView2.ScrollState newState) {
				// Only user-driven states notify the listener; other scroll state changes are
				// ignored.
				if (newState == LinearScrollView2.ScrollState.DRAG
						|| newState == LinearScrollView2.ScrollState.FLING) {
					if (QzEduTestAnswersAnalyzeView.this.scrollListener != null) {
						QzEduTestAnswersAnalyzeView.this.scrollListener.onUserScroll();
					}
				}
			}

			@Override
			public void onScroll(LinearScrollView2 view,
					boolean enabled) {
			}
		});
	}

	/**
	 * 重建数据
	 * 
	 * @param filterType
	 *            过滤类型
	 */
	private void rebuildItems(FilterType filterType) {
		titleItems.clear();
		groupedItems.clear();
		analyzeItems.clear();
		ArrayList<Page> group = null;
		Question.QuestionType category = Question.QuestionType.Title;
		ArrayList<Page> list = null;
		if (filterType == FilterType.All) {
			list = examRecord.pages;
		} else if (filterType == FilterType.Error) {
			list = examRecord.getVisiblePages();
		} else {
			list = examRecord.getMarkedPages();
			// An empty marked list shows a text message instead of the grid; the grid is not
			// re-added, since clearViews removed it.
			if (list.size() == 0) {
				emptyView = new TextView(getContext());
				emptyView.setTextColor(Color.BLACK);
				emptyView.setText("当前没有任何标记");
				addView(emptyView);
				return;
			}
		}
		// The list must start with a Title page: each Title opens a new group and every other page
		// is appended to the current one. Example: Title, Q1, Q2, Title, Q3 gives two groups of
		// sizes 2 and 1 and analyzeItems Q1, Q2, Q3.
		for (int i = 0; i < list.size(); i++) {
			Page item = list.get(i);
			if (item.type == Question.QuestionType.Title) {
				titleItems.add(item);
				group = new ArrayList<Page>();
				groupedItems.add(group);
			} else {
				if (category != item.type) {
					category = item.type;
				}
				analyzeItems.add(item);
				group.add(item);
			}
		}
		// clearViews removed the grid, so it is added back on each rebuild before the adapter is
		// told to reload.
		addView(gridView);
		adapter.notifyItemsChanged();
	}

	private void clearViews() {
		this.removeAllViews();
		if (cellViews != null) {
			cellViews.clear();
		}
		if (cachedViews != null) {
			cachedViews.clear();
		}
	}

	/**
	 * 刷新界面数据
	 */
	public void refresh() {
		clearViews();
		// A null filter falls back to All.
		if (filter == FilterType.All) {
			rebuildItems(FilterType.All);
		}
		if (filter == FilterType.Error) {
			rebuildItems(FilterType.Error);
		}
		if (filter == FilterType.Favorite) {
			rebuildItems(FilterType.Favorite);
		}
		if (filter == null) {
			rebuildItems(FilterType.All);
		}
	}

	private void updateCells() {
		for (QzEduTestCellView cv : cellViews) {
		}
	}

	public void refreshCells() {
		updateCells();
	}

	public void addCellView(QzEduTestCellView cv) {
		cellViews.add(cv);
	}

	public void removeCellView(QzEduTestCellView cv) {
		cellViews.remove(cv);
	}

	private class AnalyzeAdapter extends HatGridView.GridAdapter implements
			QzEduTestCell.CellCallback, QzEduTestCellView.BitmapListener {
		private Exercise exercise;

		public AnalyzeAdapter(Exercise exercise) {
			this.exercise = exercise;
		}

		@Override
		public int getGroupCount() {
			return titleItems == null ? 0 : titleItems.size();
		}

		@Override
		public int getItemCount() {
			// Sums the group sizes, which equals analyzeItems.size() since each non-title page
			// goes into exactly one group.
			int result = 0;
			for (int i = 0; i < groupedItems.size(); i++) {
				ArrayList<Page> group = groupedItems.get(i);
				result += group.size();
			}
			return result;
		}

		@Override
		public Object getItem(int position) {
			// Returns display text for the 1-based position rather than the page itself.
			return "当前位置是：" + (position + 1);
		}

		@Override
		public int getGroupSize(int group) {
			return groupedItems.get(group).size();
		}

		@Override
		public View getGroupTitleView(int positon, View content, ViewGroup parent) {
			// A new title view is built on every call; the passed content view is not reused.
			QzEduTestCellView titleView = new QzEduTestCellView(getContext(),
					this.exercise, QzEduTestCellView.CellType.Question);
			if (titleItems.size() != 0) {
				Page item = titleItems.get(positon);
				titleView.setGetQuestionAndAnalyseBitmapListener(this);
				titleView.bindQuestion(item);
			}
			return titleView;
		}

		@Override
		public View getItemView(int position, View content, ViewGroup parent) {

			QzEduTestCell cell;
			// Reuses the recycled cell when one is given; release clears its previous binding
			// before the new bind.
			if (content != null) {
				cell = (QzEduTestCell) content;
			} else {
				cell = new QzEduTestCell(getContext(), null);
			}
			if (analyzeItems.size() != 0) {
				// position runs across all groups, so it indexes the flat analyzeItems list, not a
				// single group.
				Page item = analyzeItems.get(position);
				cell.release();
				cell.bind(QzEduTestCellView.CellType.Analyze, item, exercise, this);

				cell.cellView.hideTools(false);
				cell.cellView.updateOption(null, true);
				cell.setTag(Integer.valueOf(position));
			}
			return cell;
		}

		@Override
		public void onCellAttached(QzEduTestCellView cv) {
			// Keeps cellViews in step with the cells currently attached.
			addCellView(cv);
		}

		@Override
		public void onCellDetached(QzEduTestCellView cv) {
			removeCellView(cv);
		}

		@Override
		public Bitmap getPageBitmap(int id, int page, String username,
				int width, Rect rect, String filename) {
			// Bitmap requests are passed straight to the provider given in bindData.
			return questionsProvider.getBitmap(id, page, username, width, rect,
					filename);
		}

		@Override
		public ArrayList<Bitmap> getAnalysisBitmaps(int id, int page, String username,
				int width, Rect list, String filename) {
			return questionsProvider.getBitmaps(id, page, username,
					width, list, filename);
		}
	}
}
