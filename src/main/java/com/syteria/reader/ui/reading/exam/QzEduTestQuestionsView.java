/*
 * Shows an exercise's pages as a sectioned grid, where each Title page heads a section and the
 * pages after it are its items, with a draft layer and a column of undo, eraser and close buttons
 * over the grid. setup measures the view and builds the grid and adapter, then buildGroups fills
 * questions, questionGroups and flatQuestions, which the adapter reads to size sections and bind
 * cells. Cells join cellViews when attached and leave when detached, so lookups by question index
 * see attached cells only. selectedIndex links the draft parts: onDrawStart sets it, the tool
 * buttons act on the matching cell, and finishSelection resets it to -1.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.HatGridView;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;
import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 题目视图，包含草稿区
 */
public class QzEduTestQuestionsView extends FrameLayout implements QzEduTestCellToolsView.DrawToolsListener {

	/**
	 * Set only when the exercise has pages; otherwise setup returns before any list, grid or draft
	 * layer is created, and they all stay null.
	 */
	private Exercise						paper;
	private BitmapProvider					bitmapProvider;

	private HatGridView						gridView;
	private QuestionAdapter					adapter;
	private QzEduTestDrawView				drawView;
	private FrameLayout						toolsLayout;

	private final int						cellSize	= 30;
	private final int						cellMargin	= 10;
	/**
	 * Index of the question whose draft is open, -1 when none; set by onDrawStart and reset by
	 * finishSelection.
	 */
	private int								selectedIndex;
	/**
	 * Cells currently attached to the grid, kept by the adapter's attach and detach callbacks and
	 * searched by question.index.
	 */
	private ArrayList<QzEduTestCellView>	cellViews;
	private ArrayList<View>					spareViews;

	/**
	 * Stays -1 until the first setCurrentIndex call, which only records the value.
	 */
	private int								currentIndex;

	// 大题标题组成的list
	private ArrayList<Page>					questions;
	// questionGroups的每段list代表一个大题，和hatGridView的section对应起来
	private ArrayList<ArrayList<Page>>		questionGroups;
	/**
	 * Non-title pages in paper order across all groups; adapter item positions index into it, so
	 * its order matches the groups joined end to end.
	 */
	private ArrayList<Page>					flatQuestions;
	private int								spareCount;

	public QzEduTestQuestionsView(Context context, Rect bounds, Exercise paper, BitmapProvider provider) {
		super(context);
		selectedIndex = -1;
		spareCount = 0;
		adapter = null;
		cellViews = null;
		currentIndex = -1;
		questionGroups = null;
		questions = null;
		flatQuestions = null;
		setup(bounds, paper, provider);
	}

	private void setup(Rect bounds, Exercise paper, BitmapProvider provider) {
		// Measuring to the bounds first lets getMeasuredHeight place the tool column further down.
		measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(),
			MeasureSpec.EXACTLY));
		if (paper.pages == null || paper.pages.isEmpty()) {
			return;
		}
		this.paper = paper;
		this.bitmapProvider = provider;
		cellViews = new ArrayList<QzEduTestCellView>();
		questions = new ArrayList<Page>();
		questionGroups = new ArrayList<ArrayList<Page>>();
		flatQuestions = new ArrayList<Page>();

		gridView = new HatGridView(getContext());
		gridView.setSeekEnabled(true);
		adapter = new QuestionAdapter(this.paper);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new LinearScrollView2.OnScrollListener() {

			@Override
			public void onScrollStateChanged(LinearScrollView2 lsv, LinearScrollView2.ScrollState oldState, LinearScrollView2.ScrollState newState) {
				// Only the change from idle to drag, the start of a user scroll, re-shows each
				// attached cell's tools and resets its cell and cloze options.
				if (oldState == LinearScrollView2.ScrollState.IDLE && newState == LinearScrollView2.ScrollState.DRAG) {
					for (QzEduTestCellView cellView : cellViews) {
						cellView.toolsView.setVisibility(View.VISIBLE);
						cellView.refreshCell();
						cellView.resetClozeOptions();
					}
				}
			}

			@Override
			public void onScroll(LinearScrollView2 lsv, boolean inTouch) {

			}
		});

		// 草稿层
		drawView = new QzEduTestDrawView(getContext(), false);
		// Hidden until onDrawStart shows it.
		drawView.setVisibility(View.GONE);
		// 构造分组
		buildGroups();
		// Added after buildGroups has added the grid, so the draft layer and tools draw above it;
		// reload keeps this order.
		addView(drawView);

		Rect toolsRect = new Rect();
		toolsRect.left = DensityUtil.dp2px(getContext(), 10);
		// Column of three 30dp buttons with 10dp gaps and a 10dp margin below: at density 1 and
		// height 800, top = 800 - 30 - 90 = 680 and bottom = 680 + 90 + 20 = 790.
		toolsRect.top = getMeasuredHeight() - DensityUtil.dp2px(getContext(), 10) * 3 - DensityUtil.dp2px(getContext(), 30) * 3;
		toolsRect.right = toolsRect.left + DensityUtil.dp2px(getContext(), 30);
		toolsRect.bottom = toolsRect.top + DensityUtil.dp2px(getContext(), 30) * 3 + DensityUtil.dp2px(getContext(), 10) * 2;
		toolsLayout = new FrameLayout(getContext());

		addView(toolsLayout);
		// Position comes from setX and setY; the layout params only give the size.
		toolsLayout.setX(toolsRect.left);
		toolsLayout.setY(toolsRect.top);
		toolsLayout.setLayoutParams(new FrameLayout.LayoutParams(toolsRect.width(), toolsRect.height()));
		toolsLayout.measure(MeasureSpec.makeMeasureSpec(toolsRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
			toolsRect.height(), MeasureSpec.EXACTLY));
		toolsLayout.setVisibility(View.GONE);

		Rect undoRect = new Rect();
		undoRect.left = 0;
		undoRect.top = 0;
		undoRect.right = undoRect.left + DensityUtil.dp2px(getContext(), 30);
		undoRect.bottom = undoRect.top + DensityUtil.dp2px(getContext(), 30);
		ImageView undoButton = new ImageView(getContext());
		toolsLayout.addView(undoButton);
		undoButton.setX(undoRect.left);
		undoButton.setY(undoRect.top);
		undoButton.setLayoutParams(new FrameLayout.LayoutParams(undoRect.width(), undoRect.height()));
		undoButton.measure(MeasureSpec.makeMeasureSpec(undoRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
			undoRect.height(), MeasureSpec.EXACTLY));
		undoButton.setBackgroundResource(R.drawable.draft_paper_undo_background_selector);
		undoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing while no draft is open.
				if (selectedIndex == -1) {
					return;
				}
				for (QzEduTestCellView cellView : cellViews) {
					if (cellView.question.index == selectedIndex) {
						// Only the first attached cell with the selected index is used; its saved
						// draft bitmap goes to the layer's undo.
						drawView.undo(cellView.question.bitmap);
						break;
					}
				}
			}
		});

		Rect eraserRect = new Rect();
		eraserRect.left = 0;
		// getMeasuredHeight is 30dp from the measure call above, so the eraser starts at 40dp and
		// the close button below at 80dp.
		eraserRect.top = undoButton.getMeasuredHeight() + DensityUtil.dp2px(getContext(), 10);
		eraserRect.right = eraserRect.left + DensityUtil.dp2px(getContext(), 30);
		eraserRect.bottom = eraserRect.top + DensityUtil.dp2px(getContext(), 30);
		ImageView eraserButton = new ImageView(getContext());
		toolsLayout.addView(eraserButton);
		eraserButton.setX(eraserRect.left);
		eraserButton.setY(eraserRect.top);
		eraserButton.setLayoutParams(new FrameLayout.LayoutParams(eraserRect.width(), eraserRect.height()));
		eraserButton.measure(MeasureSpec.makeMeasureSpec(eraserRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
			eraserRect.height(), MeasureSpec.EXACTLY));
		eraserButton.setBackgroundResource(R.drawable.draft_paper_eraser_background_selector);
		eraserButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The layer is wiped even with no selection; dropping the saved bitmap means only
				// new strokes are stored when drawing ends.
				drawView.clear();
				if (selectedIndex == -1) {
					return;
				}
				for (QzEduTestCellView cellView : cellViews) {
					if (cellView.question.index == selectedIndex) {
						cellView.question.bitmap = null;
						break;
					}
				}
			}
		});

		Rect closeRect = new Rect();
		closeRect.left = 0;
		closeRect.top = eraserRect.bottom + DensityUtil.dp2px(getContext(), 10);
		closeRect.right = closeRect.left + DensityUtil.dp2px(getContext(), 30);
		closeRect.bottom = closeRect.top + DensityUtil.dp2px(getContext(), 30);
		ImageView closeButton = new ImageView(getContext());
		toolsLayout.addView(closeButton);
		closeButton.setX(closeRect.left);
		closeButton.setY(closeRect.top);
		closeButton.setLayoutParams(new FrameLayout.LayoutParams(closeRect.width(), closeRect.height()));
		closeButton.measure(MeasureSpec.makeMeasureSpec(closeRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
			closeRect.height(), MeasureSpec.EXACTLY));
		closeButton.setBackgroundResource(R.drawable.draft_paper_close_background_selector);
		// ACTION_DOWN must return true for the view to receive the later ACTION_UP, which is where
		// the draft closes.
		closeButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					finishSelection(selectedIndex, v);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Toggles the draft of the first attached cell with this index, passing v through (null from a
	 * pen size choice); selectedIndex is reset even when no cell matches.
	 */
	protected void finishSelection(int index, View v) {
		if (index == -1) {
			return;
		}
		for (QzEduTestCellView cellView : cellViews) {
			if (cellView.question.index == index) {
				cellView.toggleDraft(v);
				break;
			}
		}
		selectedIndex = -1;
	}

	/**
	 * Clears all three lists first, so reload can run it again. Pages before the first Title have
	 * no group and are dropped: pages [A, T1, B, C, T2, D] give questions [T1, T2], groups [[B,
	 * C], [D]] and flatQuestions [B, C, D]. It adds the grid each time, so the grid must already
	 * be removed, as clearViews does in reload.
	 */
	private void buildGroups() {
		// 构造分组
		questions.clear();
		questionGroups.clear();
		flatQuestions.clear();
		Question.QuestionType prevSectionType = Question.QuestionType.Title;
		ArrayList<Page> arr = null;
		for (int i = 0; i < paper.pages.size(); i++) {
			Page q = paper.pages.get(i);
			// A Title page opens a new group and becomes its section header. Other pages go to
			// flatQuestions and join a group only after some Title has been seen.
			if (q.type == Question.QuestionType.Title) {
				questions.add(q);
				arr = new ArrayList<Page>();
				questionGroups.add(arr);
			} else {
				if (prevSectionType != q.type) {
					prevSectionType = q.type;
				}
				if (arr != null) {
					flatQuestions.add(q);
					arr.add(q);
				}
			}
		}
		addView(gridView);
		adapter.notifyDataChanged();
	}

	/**
	 * 跳转到指定题号
	 * 
	 * @param questionId 题号
	 */
	public void scrollToQuestion(String questionId) {
		// Integer.parseInt throws NumberFormatException for a non-numeric id; the first page with
		// a matching index scrolls the grid to its bounds.top, and no match does nothing.
		for (Page question : paper.pages) {
			if (Integer.parseInt(questionId) == question.index) {
				gridView.scrollTo(0, question.bounds.top);
				break;
			}
		}
	}

	private void refreshCells() {
		for (final QzEduTestCellView view : cellViews) {
			view.resetTools();
		}
	}

	public void disable() {
		// Tools of attached cells are reset before the view stops taking input.
		refreshCells();
		// A blank being typed commits its answer on losing the focus, before the card counts it.
		clearFocus();
		setEnabled(false);
		setFocusable(false);
	}

	public void enable() {
		setEnabled(true);
		setFocusable(true);
	}

	public void redrawCells() {
		for (QzEduTestCellView cellView : cellViews) {
			cellView.updateFlags(cellView.question);
		}
	}

	/**
	 * Pages are reset and shown cells emptied before clearViews removes every child; buildGroups
	 * then re-adds the grid, and the draft layer and tools go back on top.
	 */
	public void reload() {
		paper.resetPages();
		// The shown cells follow the cleared answers too: a typed blank empties before its field
		// goes, so losing the focus commits nothing.
		for (QzEduTestCellView cellView : cellViews) {
			cellView.updateOption(null, true);
		}
		clearViews();
		buildGroups();
		addView(drawView);
		addView(toolsLayout);
	}

	private void clearViews() {
		removeAllViews();
		if (cellViews != null) {
			cellViews.clear();
		}
		if (spareViews != null) {
			spareViews.clear();
		}
	}

	/**
	 * Targets the cell whose question index is cellId + 1; every matching attached cell is
	 * handled, unlike hideCellBelow, which stops at the first.
	 */
	public void hideCell(int cellId) {
		for (QzEduTestCellView cellView : cellViews) {
			if (cellView.question.index == cellId + 1) {
				cellView.showTools(false);
			}
		}
	}

	/**
	 * On a move away from a set index, the old current cell refreshes its tools, and if its answer
	 * is ready the next cell hides its tools. Example: current 3, call with 4: cell 3 refreshes,
	 * cell 4's tools hide if cell 3's answer is ready, then currentIndex becomes 4.
	 */
	public void setCurrentIndex(int index) {
		if (currentIndex == index) {
			return;
		}
		if (currentIndex == -1) {
			currentIndex = index;
			return;
		}
		for (QzEduTestCellView cellView : cellViews) {
			if (cellView.question.index == currentIndex) {
				cellView.refreshTools();
				if (cellView.answerReady) {
					hideCellBelow(cellView.question.index);
				}
				break;
			}
		}
		currentIndex = index;
	}

	public void requestRefresh() {
		// A no-op when no provider was given.
		if (bitmapProvider == null) {
			return;
		}
		bitmapProvider.requestRefresh();
	}

	public Bitmap getBitmap(int width, int height, Rect clip, int bgColor) {
		if (bitmapProvider == null) {
			return null;
		}
		return bitmapProvider.getBitmap(width, height, clip, bgColor);
	}

	/**
	 * Sections are built from questions and items from flatQuestions; its cell callbacks are
	 * forwarded to the outer view.
	 */
	private class QuestionAdapter extends HatGridView.BaseAdapter implements QzEduTestCell.CellCallback,
			QzEduTestCellView.CellListener, QzEduTestCellView.ToolsListener, QzEduTestCellView.BitmapListener {

		private Exercise	exercise;

		public QuestionAdapter(Exercise paper) {
			this.exercise = paper;
		}

		@Override
		public int getSectionCount() {
			return questions == null ? 0 : questions.size();
		}

		@Override
		public int getItemCount() {
			int count = 0;
			// Sum of group sizes, which equals the size of flatQuestions.
			for (int i = 0; i < questionGroups.size(); i++) {
				count += questionGroups.get(i).size();
			}
			return count;
		}

		@Override
		public Object getSectionTitle(int section) {
			// Section numbers are shown 1-based.
			return "当前位置是：" + (section + 1);
		}

		@Override
		public int getSectionItemCount(int section) {
			return questionGroups.get(section).size();
		}

		@Override
		public View getSectionView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a new header cell view is made each time; position
			// indexes questions.
			QzEduTestCellView view = new QzEduTestCellView(getContext(), exercise, QzEduTestCellView.CellType.Question);
			Page question = questions.get(position);
			view.setGetQuestionAndAnalyseBitmapListener(this);
			view.bindQuestion(question);
			view.setListener(this);
			return view;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			QzEduTestCell cell = null;
			// A recycled cell is released before it is rebound, so the previous page's state is
			// dropped; the tag records the flat position.
			if (convertView != null) {
				cell = (QzEduTestCell) convertView;
			} else {
				cell = new QzEduTestCell(getContext(), this);
			}
			Page question = flatQuestions.get(position);
			cell.release();
			cell.bind(QzEduTestCellView.CellType.Question, question, exercise, this);
			cell.cellView.toolsView.setDrawToolsListener(QzEduTestQuestionsView.this);
			cell.cellView.setToolsListener(this);
			// Tools are hidden for any exercise kind other than exam.
			if (exercise.kind != Exercise.ExerciseKind.exam) {
				cell.cellView.hideTools(false);
			}
			cell.cellView.updateOption(null, true);
			cell.setTag(Integer.valueOf(position));
			return cell;
		}

		@Override
		public void onCellAttached(QzEduTestCellView cellView) {
			addCell(cellView);
		}

		@Override
		public void onCellDetached(QzEduTestCellView cellView) {
			removeCell(cellView);
		}

		public void hideCell(int cellId) {
			QzEduTestQuestionsView.this.hideCell(cellId);
		}

		@Override
		public void onAnswerChanged() {
			QzEduTestQuestionsView.this.requestRefresh();
		}

		@Override
		public Bitmap createCellBitmap(int width, int height, Rect clip, int bgColor) {
			return QzEduTestQuestionsView.this.getBitmap(width, height, clip, bgColor);
		}

		@Override
		public void onPanelShown(int index) {
			QzEduTestQuestionsView.this.setCurrentIndex(index);
		}

		@Override
		public void onNoteClosed(int index, Rect rect) {
			for (QzEduTestCellView cellView : cellViews) {
				if (cellView.question.index == index) {
					// Moves the tools view above the cell. Example: screen top 400px, status bar
					// 50px, density 2 gives y = 400 - 50 - 100 - 10 = 240.
					cellView.toolsView.setX(rect.left + cellView.cellData.bounds.left);
					cellView.toolsView.setY(CommonUtils.getViewScreenRect(cellView).top
							- CommonUtils.getStatusBarHeight(getContext())
							- DensityUtil.dp2px(getContext(), 50) - DensityUtil.dp2px(getContext(), 5));
					// A view that already has a parent cannot be added to another, so it is
					// detached from the cell before going to the grid.
					if (cellView.toolsView.getParent() == cellView) {
						cellView.removeView(cellView.toolsView);
					}
					gridView.addView(cellView.toolsView);
				}
			}
		}

		@Override
		public void onNoteOpened(int index) {
			QzEduTestQuestionsView.this.hideCellBelow(index);
		}

		@Override
		public void onPanelHidden(int index) {
			for (QzEduTestCellView cellView : cellViews) {
				// The panel below a hidden one, with question index index + 1, hides its tools.
				if (cellView.question.index == index + 1) {
					cellView.hideTools(false);
				}
			}
		}

		@Override
		public boolean toggleDraft(Page q) {
			// True when the page has a saved draft or the layer holds strokes.
			return q.bitmap != null || drawView.hasStrokes();
		}

		@Override
		public Bitmap getPageBitmap(int width, int height, String path, int illustrationId, Rect clip, String type) {
			return bitmapProvider.getBitmap(width, height, path, illustrationId, clip, type);
		}

		@Override
		public ArrayList<Bitmap> getAnalysisBitmaps(int width, int height, String path, int illustrationId, Rect clip, String type) {
			return bitmapProvider.getBitmaps(width, height, path, illustrationId, clip, type);
		}

	}

	public void addCell(QzEduTestCellView cellView) {
		cellViews.add(cellView);
	}

	public void removeCell(QzEduTestCellView cellView) {
		cellViews.remove(cellView);
	}

	/**
	 * Hides tools on the first attached cell after cellId, then stops.
	 */
	private void hideCellBelow(int cellId) {
		for (QzEduTestCellView cellView : cellViews) {
			if (cellView.question.index == cellId + 1) {
				cellView.showTools(false);
				break;
			}
		}
	}

	@Override
	public void onDrawStart(Page question) {
		// The layer gets a fresh bitmap and empty strokes before the saved draft is loaded, so
		// another question's drawing does not show.
		selectedIndex = question.index;
		drawView.setAlpha(0.95f);
		drawView.setVisibility(View.VISIBLE);
		toolsLayout.setVisibility(View.VISIBLE);
		drawView.initBitmap();
		drawView.strokes.clear();

		if (question.bitmap != null) {
			drawView.setBitmap(question.bitmap);
		}
	}

	@Override
	public void onDrawEnd(Page question) {
		// A draft is saved only when strokes exist; otherwise the page keeps its earlier bitmap.
		drawView.setAlpha(0);
		drawView.setVisibility(View.GONE);
		toolsLayout.setVisibility(View.GONE);
		if (drawView.hasStrokes()) {
			question.bitmap = drawView.getBitmap();
		}
	}

	@Override
	public void onPenSizeSelected(int penSize) {
		// Choosing a pen size closes the open draft with no view.
		finishSelection(selectedIndex, null);
	}

	/** 释放资源 */
	public void release() {
		// After release, drawView is null; each attached cell frees its own draw view.
		if (drawView != null) {
			drawView.releaseBitmap();
			drawView = null;
		}
		if (cellViews != null) {
			for (QzEduTestCellView cellView : cellViews) {
				cellView.releaseDrawView();
			}
		}
	}

	/**
	 * Supplies page and analysis images by path and illustration id, cell bitmaps by size, clip
	 * and background, and refresh requests.
	 */
	public interface BitmapProvider {

		Bitmap getBitmap(int width, int height, String path, int illustrationId, Rect clip, String type);

		ArrayList<Bitmap> getBitmaps(int width, int height, String path, int illustrationId, Rect clip, String type);

		Bitmap getBitmap(int width, int height, Rect clip, int bgColor);

		void requestRefresh();
	}

}
