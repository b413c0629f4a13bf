/*
 * Holds one exercise's pages in order and builds filtered page lists from them for display.
 * getMarkedPages keeps marked pages, and getVisiblePages keeps non-Title pages whose score does
 * not yet equal their total; both put the most recent preceding Title page ahead of each group
 * once. resetPages and recycle pass the call on to every Page, which in turn passes it to its
 * questions and options.
 */
package com.syteria.reader.domain.exam;

import android.graphics.Rect;

import com.syteria.kernel.epublib.QzeExercise;

import java.util.ArrayList;

public class Exercise {
	public static enum ExerciseKind {
		quiz, 			// 阶段测验
		exam, 			// 毕业考试
		heartTest,		// 心理测验
		surveys,		// 调查问卷
	}
	
	public QzeExercise 				source;			// 原始数据
	public ExerciseKind 			kind;			// 题库类型
	public int 						totalScore;		// Total score
	public String					title;
	public String					subtitle;
	public Rect bounds;
	
	public ArrayList<Page> pages;
	
	public Exercise() {

	}
	
	/**
	 * Returns null, not an empty list, when there are no pages. A marked page reads
	 * pageTitle.index, so a Title page must come before the first marked page. Example: Title 0,
	 * marked 1, marked 2, Title 3, marked 4 gives 0, 1, 2, 3, 4.
	 */
	public ArrayList<Page> getMarkedPages(){
		if(pages == null || pages.size() == 0) return null;
		ArrayList<Page> markedPages = new ArrayList<Page>();
		
		//先把试卷的标题数据找到
		Question.QuestionType previousType = Question.QuestionType.Title;
		Page pageTitle = null;
    	for(int i=0;i<pages.size();i++){
			Page page = pages.get(i);
			
			if(page.type == Question.QuestionType.Title){
				pageTitle = page;
			}
			
			if(previousType != page.type){
				previousType = page.type;
			}
		
			if(page.marked){
				boolean isFound = false;
				// The index test runs over every page already added, so a Title whose index is
				// already present is not added again.
				for(int j=0;j<markedPages.size();j++){
					Page p = markedPages.get(j);
					if(p.index == pageTitle.index){
						isFound = true;
						break;
					}
				}
				if(!isFound){
					markedPages.add(pageTitle);
				}
				
				markedPages.add(page);
			}
		}
		return markedPages;
	}
	
	public ArrayList<Page> getVisiblePages(){
		if(pages == null || pages.size() == 0) return null;
		ArrayList<Page> neededPages = new ArrayList<Page>();
		
		//先把试卷的标题数据找到
		Question.QuestionType previousType = Question.QuestionType.Title;
		Page pageTitle = null;
    	for(int i=0;i<pages.size();i++){
			Page page = pages.get(i);
			
			if(page.type == Question.QuestionType.Title){
				pageTitle = page;
			}
			
			if(previousType != page.type){
				previousType = page.type;
			}
		
			// Title pages are never kept by this test; they enter the list only as the header of a
			// page that is kept.
			if(!page.isComplete() && page.type != Question.QuestionType.Title){
				boolean isFound = false;
				for(Page p : neededPages){
					if(p.index == pageTitle.index){
						isFound = true;
						break;
					}
				}
				if(!isFound){
					neededPages.add(pageTitle);
				}
				
				neededPages.add(page);
			}
		}
		return neededPages;
	}
	
	public void resetPages() {
		if (null == this.pages)
			return;
		if (pages.size() == 0)
			return;
		// Nothing is reset while title is still null, even if pages exist.
		if (title == null)
			return;
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			page.reset();
		}
	}

	public void recycle() {
		if (null == this.pages)
			return;
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			page.recycle();
		}
	}
}
