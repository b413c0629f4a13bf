/*
 * Represents one answer option of a question: its key, score, the correct answer and the user's
 * input, whether it is selected, and its bitmaps. Question selects, deselects and resets options
 * and adds their score to its own. getImageResource turns question type, option position and
 * selection state into a drawable id, and recycle frees the bitmaps.
 */
package com.syteria.reader.domain.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.qanzone.readercore.R;

public class Option {
	/**
	 * Matched with equals by Question when looking up the option for an answer key.
	 */
	public String 						key;
	public String 						content;	
	/**
	 * Added to or subtracted from the question's score when this option is selected or deselected;
	 * only positive values count toward Question.computeTotalScore, and getImageResource treats a
	 * positive value on a selected option as right.
	 */
	public double 						score;

	public Rect bounds;
	public Rect imageBounds;
	
	/**
	 * Correct text for an input option; Question.fillInput compares it with equals against the
	 * user's input, so it must be non-null there.
	 */
	public String						answer;
	public String								input = "";	// 用户作答
	/**
	 * Set to score by Question.fillInput only when the input equals answer, and cleared again by
	 * reset or by clearing the option.
	 */
	public double									inputScore = 0.0;
	public boolean selected;

	public Bitmap bitmap;			// 位图数据
	public Bitmap selectedBitmap; 	

	public Option() {
	}
	
	/**
	 * Clears the user's state but keeps key, score, answer and bitmaps, so the option can be
	 * answered again.
	 */
	public void reset() {
		this.selected = false;
		this.input = "";
		this.inputScore = 0.0;
	}
	
	public void select(){
		this.selected = true;
	}
	
	public void deselect() {
		this.selected = false;
	}
	
	// 方法：按题型、选项序号和作答状态取选项图片资源，找不到时返回0
	public int getImageResource(Context context, Question.QuestionType questionType, int optionIndex, boolean isDisplayResult) {
		String questionTypeStr = "";
		
		// Only choice and judgment types have images; every other type returns 0 before any name
		// is built.
		if(questionType == Question.QuestionType.SingleChoice || questionType == Question.QuestionType.MultiChoice){
			questionTypeStr = "choice";
		}else if(questionType == Question.QuestionType.Judgment){
			questionTypeStr = "judgment";
		}else{
			return 0;
		}
		
		// In result mode a selected option is right when its score is positive and wrong
		// otherwise, and an unselected one stays unselect; outside result mode it is selected or
		// unselect.
		String statusStr = "unselect";
		if(isDisplayResult){
			if(selected){
				if(score > 0){
					statusStr = "right";
				}else{
					statusStr = "wrong";
				}
			}
		}else{
			if(selected){
				statusStr = "selected";
			}
		}
		
		// Example: a MultiChoice option at index 2, selected, score 0, with isDisplayResult true,
		// gives edutest_inputimage_choice_2_wrong.
		String imageResName = "edutest_inputimage_" + questionTypeStr + "_" + String.valueOf(optionIndex) + "_" + statusStr;
		
		// The name is matched against a fixed set of 36 names, choice indexes 0 to 6 and judgment
		// indexes 0 and 1, each with the four statuses; a choice index of 7 or a judgment index of
		// 2 falls through to 0.
		if("edutest_inputimage_choice_0_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_0_right;
		}else if("edutest_inputimage_choice_0_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_0_selected;
		}else if("edutest_inputimage_choice_0_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_0_unselect;
		}else if("edutest_inputimage_choice_0_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_0_wrong;
		}else if("edutest_inputimage_choice_1_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_1_right;
		}else if("edutest_inputimage_choice_1_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_1_selected;
		}else if("edutest_inputimage_choice_1_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_1_unselect;
		}else if("edutest_inputimage_choice_1_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_1_wrong;
		}else if("edutest_inputimage_choice_2_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_2_right;
		}else if("edutest_inputimage_choice_2_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_2_selected;
		}else if("edutest_inputimage_choice_2_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_2_unselect;
		}else if("edutest_inputimage_choice_2_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_2_wrong;
		}else if("edutest_inputimage_choice_3_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_3_right;
		}else if("edutest_inputimage_choice_3_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_3_selected;
		}else if("edutest_inputimage_choice_3_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_3_unselect;
		}else if("edutest_inputimage_choice_3_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_3_wrong;
		}else if("edutest_inputimage_choice_4_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_4_right;
		}else if("edutest_inputimage_choice_4_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_4_selected;
		}else if("edutest_inputimage_choice_4_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_4_unselect;
		}else if("edutest_inputimage_choice_4_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_4_wrong;
		}else if("edutest_inputimage_choice_5_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_5_right;
		}else if("edutest_inputimage_choice_5_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_5_selected;
		}else if("edutest_inputimage_choice_5_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_5_unselect;
		}else if("edutest_inputimage_choice_5_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_5_wrong;
		}else if("edutest_inputimage_choice_6_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_6_right;
		}else if("edutest_inputimage_choice_6_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_6_selected;
		}else if("edutest_inputimage_choice_6_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_6_unselect;
		}else if("edutest_inputimage_choice_6_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_choice_6_wrong;
		}else if("edutest_inputimage_judgment_0_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_0_right;
		}else if("edutest_inputimage_judgment_0_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_0_selected;
		}else if("edutest_inputimage_judgment_0_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_0_unselect;
		}else if("edutest_inputimage_judgment_0_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_0_wrong;
		}else if("edutest_inputimage_judgment_1_right".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_1_right;
		}else if("edutest_inputimage_judgment_1_selected".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_1_selected;
		}else if("edutest_inputimage_judgment_1_unselect".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_1_unselect;
		}else if("edutest_inputimage_judgment_1_wrong".equals(imageResName)){
			return R.drawable.edutest_inputimage_judgment_1_wrong;
		}else{
			return 0;
		}
	}
	
	/**
	 * Each bitmap is freed only if present and not yet recycled, and the field is then set to
	 * null, so calling recycle twice does nothing the second time.
	 */
	public void recycle() {
		if(this.bitmap != null && !this.bitmap.isRecycled()) {
    		this.bitmap.recycle();
    		System.gc();
    		this.bitmap = null;
    	}
		if(this.selectedBitmap != null && !this.selectedBitmap.isRecycled()) {
    		this.selectedBitmap.recycle();
    		System.gc();
    		this.selectedBitmap = null;
    	}
	}
}
