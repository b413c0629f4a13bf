/*
 * Works the quiz in book "weatherquiz" as a user would. It taps near the page's right edge, picks
 * options, fills the blank, opens the answer card, submits, reads the report and the analysis,
 * then redoes the paper. Views are found by walking the shown view tree of the current page by
 * class, and buttons by exact text. Touches go through the activity's decor view, and each ends in
 * settle() so that the next lookup sees the updated tree. Dialog buttons are found in the latest
 * dialog and clicked directly.
 */
package com.syteria.reader.ui.reading.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.exam.Question;
import com.syteria.reader.ui.reading.ReadingTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** An exercise of the stand-in server's book 天气小测验, on the reading page the frame builds. */
public class ExamTest extends ReadingTestBase {

	@Test
	public void exerciseIsAnsweredSubmittedAnalysedAndRedone() throws Exception {
		open("weatherquiz");
		tap(width() - 10, height() / 2f);
		List<QzEduTestCellOptionView> choices = all(QzEduTestCellOptionView.class);
		// Seven options are shown across the quiz's questions, and the picks below index into them
		// in tree order.
		assertEquals(7, choices.size());
		touch(choices.get(0)); // 1. 积云: wrong (卷云)
		touch(choices.get(4)); // 2. 积雨云越堆越高 and 燕子贴着地面飞: right
		touch(choices.get(6));
		EditText blank = all(EditText.class).get(0);
		Rect shown = new Rect();
		// getGlobalVisibleRect must return true and the visible height must equal the full height,
		// so no part of the field is clipped.
		assertTrue(blank.getGlobalVisibleRect(shown) && shown.height() == blank.getHeight()); // shown whole, not under the page's foot
		blank.requestFocus();
		blank.setText("凝结"); // 3. right, still in the field when the card opens
		QzEduTestAnswersCardView card = all(QzEduTestAnswersCardView.class).get(0);
		// The card button opens the answer card, whose submit button grades the paper.
		touch(card.cardButton);
		touch(card.submitButton);

		QzEduTestReportView report = all(QzEduTestReportView.class).get(0);
		// Both figures match two right answers out of three: 2/3 is 66.67%, shown as "66".
		assertEquals("2", report.questionCountView.percentText.getText().toString());
		assertEquals("66", report.accuracyView.percentText.getText().toString());
		List<QzEduTestAnswersCardCell> marks = all(report, QzEduTestAnswersCardCell.class);
		assertEquals(3, marks.size());
		// Marks are told apart by the drawable resource they were created from: the first question
		// uses the done-wrong shape and the other two the done-right shape.
		assertEquals(R.drawable.iv_answer_question_cell_shape_done_nook, shadowOf(marks.get(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.iv_answer_question_cell_shape_doneok, shadowOf(marks.get(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.iv_answer_question_cell_shape_doneok, shadowOf(marks.get(2).getBackground()).getCreatedFromResId());

		touch(button("答案解析"));
		touch(button("错题解析"));
		List<Integer> analysed = new ArrayList<Integer>();
		// Title cells are skipped so that only real questions are counted.
		for (QzEduTestCellView cell : all(all(QzEduTestAnswersAnalyzeView.class).get(0), QzEduTestCellView.class)) {
			if (cell.question.type != Question.QuestionType.Title) {
				analysed.add(cell.question.index);
			}
		}
		// After the second button, only question 1, the one answered wrongly, is analysed.
		assertEquals(List.of(1), analysed);

		touch(button("重做"));
		// Redo asks for confirmation in a dialog, and the button there is clicked directly because
		// touch() reaches only the activity window.
		dialogButton("确定").performClick();
		settle();
		ShadowDialog.getLatestDialog().onBackPressed(); // 清除成功
		settle();
		// After redo no results view is shown, no option stays selected and the blank is empty.
		assertTrue(all(QzEduTestResultsView.class).isEmpty());
		for (QzEduTestCellOptionView choice : all(QzEduTestCellOptionView.class)) {
			assertFalse(choice.option.selected);
		}
		assertEquals("", all(EditText.class).get(0).getText().toString());

		touch(card.cardButton);
		// With nothing answered, submit is disabled, and touching it still produces no results.
		assertFalse(card.submitButton.isEnabled());
		touch(card.submitButton);
		assertTrue(all(QzEduTestResultsView.class).isEmpty());
	}

	@Test
	public void draftOpensAfterRedo() throws Exception {
		open("weatherquiz");
		tap(width() - 10, height() / 2f);
		touch(all(QzEduTestCellOptionView.class).get(0));
		QzEduTestAnswersCardView card = all(QzEduTestAnswersCardView.class).get(0);
		touch(card.cardButton);
		touch(card.submitButton);
		touch(button("重做"));
		dialogButton("确定").performClick();
		settle();
		ShadowDialog.getLatestDialog().onBackPressed();
		settle();
		// the redone paper keeps its draft layer and the draft tools
		QzEduTestCellToolsView tools = all(QzEduTestCellToolsView.class).get(0);
		touch(tools.menu);
		touch(tools.note);
		// Opening the tools menu and then note on the redone paper gives exactly one draw view.
		assertEquals(1, all(QzEduTestDrawView.class).size());
	}

	private <T extends View> List<T> all(Class<T> type) {
		// The search is rooted at the current page, so dialogs and other windows are not searched.
		return all(reading.getReadingHost().getCurrentPage(), type);
	}

	private static <T extends View> List<T> all(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// A hidden view is skipped with its whole subtree. Found views are in depth-first order,
		// so get(0) is the first in tree order.
		if (!view.isShown()) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	private Button button(String text) {
		for (Button button : all(Button.class)) {
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		// Fails with the missing label so that a wrong lookup is named in the test output.
		throw new AssertionError("no button " + text);
	}

	private static Button dialogButton(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Searches the latest dialog's window, which the page-rooted all(Class) does not reach.
		for (Button button : all(dialog.getWindow().getDecorView(), Button.class)) {
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no dialog button " + text);
	}

	/** A finger's tap on the middle of the view, through the window. */
	private void touch(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = activity.get().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wait(50);
		// The up event's time is 50 ms after the down event, matching the hold. The point is the
		// view's middle in window coordinates, e.g. a 100x40 view at (20, 300) is touched at (70,
		// 320).
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}
}
