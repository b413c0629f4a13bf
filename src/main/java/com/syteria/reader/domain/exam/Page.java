/*
 * Groups the questions shown on one exam page with its type, bitmap and flags. isComplete compares
 * the summed question scores from computeScore with the summed question totals from computeHeight;
 * reset and recycle pass on to each Question.
 */
package com.syteria.reader.domain.exam;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public class Page {
	public int index;						// 页码
	public Question.QuestionType type;   	// 问题类型
	public ArrayList<Question> questions;	// 问题列表
	public Bitmap bitmap;					// 位图数据
	public boolean loaded;
	public boolean marked;					// 页面标记
	public Rect bounds;						// 页面区域
	public Rect contentBounds;				// 页面内容显示范围
	public int height = 0;

	public Page() {
	}
	
	/**
	 * 重置操作。一般是重置所有问题的作答记录
	 */
	public void reset() {
		if (null == questions)
			return;
		if (questions.size() == 0)
			return ;
		for (int i = 0; i < questions.size(); i++) {
			Question question = (Question)questions.get(i);
			question.reset();
		}
		this.marked = false;
		this.loaded = false;
		this.bitmap = null;
	}
	
	// 各题总分之和，算过一次后缓存在 height 中
	public int computeHeight() {
		// A cached sum of 0 is not treated as cached, so a page whose totals sum to 0 is summed on
		// every call. Totals are read from each question's totalScore field, so they must be
		// filled before the first call.
		if (height > 0)
			return height;
		if (questions == null || questions.size() <= 0)
			return 0;
		height = 0;
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			height += q.totalScore;
		}
		return height;
	}
	
	public int computeScore() {
		int allScore = 0;
		if (questions == null || questions.size() <= 0)
			return 0;
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			// The double score is added with +=, which truncates to int at each step: 1.5 plus 1.5
			// gives 1, then 2.
			allScore += q.score;
		}
		if (allScore < 0) {
			allScore = 0;
		}
		return allScore;
	}
	
	public boolean isComplete() {
		int myScore = this.computeScore();
		// A page with no points scored is never complete, even when its totals also sum to 0.
		if (myScore == 0)
			return false;
		int totalScore = this.computeHeight();
		return (myScore == totalScore);
	}
	
	public void recycle() {
    	if(this.bitmap != null && !this.bitmap.isRecycled()) {
    		this.bitmap.recycle();
    		System.gc();
    		this.bitmap = null;
    	}
    	for (int i = 0; i < this.questions.size(); i++) {
    		Question question = this.questions.get(i);
    		question.recycle();
    	}
    }
}
