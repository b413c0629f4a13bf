/*
 * Draws one numbered cell of an answer card: a background shape with a draft icon, a number text
 * and a flag icon stacked on it in that order. bindItem must run first, since it sizes the cell
 * and creates the children that the update and hide methods change. The update methods read the
 * bound page and question and switch the background, the text color and the icons. done, set by
 * the done and undone states, picks which icons and text color later calls use. An ACTION_UP on
 * the cell reports the page index to the listener.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;

/**
 * Cell view for answers card.
 */
public class QzEduTestAnswersCardCell extends FrameLayout {

	/**
	 * Parent {@link Page}.
	 */
	public Page item;

	/**
	 * True after showDone and false after showUndone or bindItem; true selects the normal icons
	 * and white text, false the selected icons and dark blue text.
	 */
	public boolean done;

	/**
	 * Question whose answer and score decide the state of pages that are not Completion pages.
	 */
	public Question status;

	/**
	 * FlagView.
	 */
	public ImageView flagView;

	/**
	 * Draft view.
	 */
	public ImageView draftView;

	/**
	 *  Number view,to sign number.
	 */
	public TextView numberView;

	private ItemNumberListener listener;

	/**
	 * 题号选择监听
	 *
	 */
	public interface ItemNumberListener {
		void onNumberSelected(String number);
	}

	public void setListener(ItemNumberListener listener) {
		this.listener = listener;
	}

	public QzEduTestAnswersCardCell(Context context) {
		super(context);
		setBackgroundResource(R.drawable.iv_answer_question_cell_shape);
	}

	/**
	 * Bind item.
	 *
	 * @param rect
	 *            parent rect.
	 * @param item
	 *            parent page.
	 */
	public void bindItem(Rect rect, Page item,Question status) {
		// Layout params and an exact measure force the cell to the rect's size before children are
		// added.
		setLayoutParams(new FrameLayout.LayoutParams(rect.width(), rect.height()));
		measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
		
		// done is reset here, so the checks below always pick the selected icons and the dark blue
		// text.
		done= false;
		this.item = item;
		this.status=status;

		// Children are added draft, number, flag; the frame draws later children above earlier
		// ones, so the flag sits on top.
		draftView = new ImageView(getContext());
		this.addView(draftView);
		
		if (done==true) {
			draftView.setImageResource(R.drawable.reading_edu_draft_normal);
		}else{
			draftView.setImageResource(R.drawable.reading_edu_draft_selected);
		}
		draftView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		draftView.setX(0);
		draftView.setY(0);
		draftView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// The text stays empty until setTitleNumber is called.
		numberView = new TextView(getContext());
		this.addView(numberView);
		numberView.setBackgroundColor(Color.TRANSPARENT);
		numberView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
		numberView.setTextColor(Color.rgb(22, 75, 139));

		if (done==true) {
			numberView.setTextColor(Color.rgb(255,255,255));
		}

		numberView.setX(0);
		numberView.setY(0);
		numberView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		flagView = new ImageView(getContext());
		this.addView(flagView);
		if (done==true) {
			flagView.setImageResource(R.drawable.reading_edu_flag_normal);
		}else{
			flagView.setImageResource(R.drawable.reading_edu_flag_selected);
		}
		flagView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		flagView.setX(0);
		flagView.setY(0);
		flagView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	private void notifyNumberSelected() {
		if (listener != null) {
			// Reports item.index, not the number shown in numberView.
			listener.onNumberSelected(String.valueOf(item.index));
		}
	}

	/**
	 * 显示已完成状态
	 */
	private void showDone(){
			this.setBackgroundResource(R.drawable.iv_answer_question_cell_shape_done);
	        numberView.setTextColor(Color.rgb(255,255,255));
	        this.done=true;
	}

	/**
	 * 显示未完成状态
	 */
	private void showUndone(){
			this.setBackgroundResource(R.drawable.iv_answer_question_cell_shape);
			numberView.setTextColor(Color.rgb(22, 75, 139));
			this.done=false;
	}
	/**
	 * 显示完成正确状态
	 */
	private void showDoneOk(){
		// Unlike showDone, the correct and incorrect states leave done unchanged.
		this.setBackgroundResource(R.drawable.iv_answer_question_cell_shape_doneok);
		numberView.setTextColor(Color.rgb(255,255,255));
	}
	/**
	 * 显示完成不正确状态
	 */
	private void showDoneNook(){
		this.setBackgroundResource(R.drawable.iv_answer_question_cell_shape_done_nook);
		numberView.setTextColor(Color.rgb(255, 255, 255));
	}

	/**
	 * 显示标记状态
	 */
	private void showFlag() {
		// Creates the flag view if needed; its icon depends on done, so call this after the done
		// state has been updated.
		if (flagView == null) {
			flagView = new ImageView(getContext());
			this.addView(flagView);
		} else {
			flagView.setVisibility(View.VISIBLE);
		}
		if (done==true) {
			flagView.setImageResource(R.drawable.reading_edu_flag_normal);
		}else{
			flagView.setImageResource(R.drawable.reading_edu_flag_selected);
		}
		flagView.setX(0);
		flagView.setY(0);
		// The flag is set to fill the cell, replacing the centered wrap-content params from
		// bindItem.
		flagView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 显示草稿状态
	 */
	private void showDraft() {
		if (draftView == null) {
			draftView = new ImageView(getContext());
			this.addView(draftView);
			draftView.setX(0);
			draftView.setY(0);
			draftView.setLayoutParams(
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			draftView.setVisibility(View.VISIBLE);
		}
		if (done==true) {
			draftView.setImageResource(R.drawable.reading_edu_draft_normal);
		}else{
			draftView.setImageResource(R.drawable.reading_edu_draft_selected);
		}
	}
	
	private void hideFlag() {
		// INVISIBLE keeps the view's layout space; flagView must already exist, as bindItem
		// creates it.
		flagView.setVisibility(View.INVISIBLE);
	}

	private void hideDraft() {
		draftView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置文字显示题号
	 *
	 * @param number
	 *            题号
	 */
	public void setTitleNumber(int number) {
		if (numberView == null) {
			numberView = new TextView(getContext());
			this.addView(numberView);
			numberView.setBackgroundColor(Color.TRANSPARENT);
			numberView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			numberView.setTextColor(Color.rgb(22, 75, 139));
			if (done==true) {
				numberView.setTextColor(Color.rgb(255,255,255));
			}
			numberView.setX(0);
			numberView.setY(0);
			numberView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// Text color is reapplied on each call so it matches the current done state.
		numberView.setText(String.valueOf(number));
		if (done==true) {
			numberView.setTextColor(Color.rgb(255,255,255));
		}else{
			numberView.setTextColor(Color.rgb(22, 75, 139));
		}
	}

	/**
	 * 更新是否完成状态，
	 */
	public void updateDoneState() {
		// A Completion page counts as done only when every question in item.questions is answered;
		// an empty list leaves allAnswer true, so it shows as done. Other page types follow status
		// alone.
		if(item.type== Question.QuestionType.Completion){
			boolean allAnswer=true;
			for(int i=0;i<this.item.questions.size();i++){
				if (this.item.questions.get(i).isAnswered()==true) {
					continue;
				}else{
					allAnswer=false;
					break;
				}
			}
			if (allAnswer) {
				this.showDone();
			}else{
				this.showUndone();
			}
		}else{
			if (this.status.isAnswered()==true) {
				this.showDone();
			}else{
				this.showUndone();
			}
		}
	}

	/**
	 * 更新是否正确状态
	 */
	public boolean updateDoneOkState(){
		// Same rule with isFullScore; the return value tells the caller whether the page scored
		// fully, e.g. two questions with one not full give false and the incorrect background.
		if(item.type== Question.QuestionType.Completion){
			boolean allAnswer=true;
			for(int i=0;i<this.item.questions.size();i++){
				if (this.item.questions.get(i).isFullScore()==true) {
					continue;
				}else{
					allAnswer=false;
					break;
				}
			}
			if (allAnswer) {
				this.showDoneOk();
			}else{
				this.showDoneNook();
			}
			return allAnswer;
		}else{
			if (this.status.isFullScore()==true) {
				this.showDoneOk();
			}else{
				this.showDoneNook();
			}
			return this.status.isFullScore();
		}
	}

	/**
	 * 更新标记状态
	 */
	public void updateFlag() {
		if (item.marked) {
			showFlag();
		} else {
			hideFlag();
		}
	}

	/**
	 * 更新草稿状态
	 */
	public void updateDraft() {
		if (item.loaded) {
			showDraft();
		} else {
			hideDraft();
		}
	}

	/**
	 * 获取当前题号
	 *
	 * @return 题号
	 */
	public int getTitleNumber() {
		// Parses the text set by setTitleNumber; before that the text is empty and parseInt throws
		// NumberFormatException.
		return Integer.parseInt(numberView.getText().toString());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the gesture in this cell, so it receives ACTION_UP;
		// the listener fires on UP even if the finger moved.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			notifyNumberSelected();
			break;
		}
		return true;
	}
}
