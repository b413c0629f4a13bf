/*
 * Models one question with its options, current score and answer state, and applies user actions
 * to them. answer, answerInput and checkAnswer pick a type-specific helper that selects or
 * deselects an option by key and adds, subtracts or sets the option's score. Single-answer types
 * deselect all options first and replace the score, while multi-answer types accumulate it. Page
 * reads score and totalScore to decide whether a page is complete.
 */
package com.syteria.reader.domain.exam;

import android.graphics.Rect;

import java.util.ArrayList;

public class Question {
	public static enum QuestionType {
		SingleChoice(0), MultiChoice(1), Judgment(2), Cloze(3), Title(4), Wiresplice(5), Completion(6);
		private final int value;
		QuestionType (int value){
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	public static enum AnswerState {
		nodo,
		did,
	}
	public static enum InputKind {
		input,
		Item,
	}

	public InputKind 				inputKind;
	public QuestionType				type;			// 题目类型

	/**
	 * Changed by the answer and deselect helpers; it can go below 0, and getScore clamps it back
	 * to 0.
	 */
	public double 					score;			// Scores of this question will be awarded.
	public int 						totalScore = 0;	// Total score
	public Rect						bounds;

	public ArrayList<Option> 		options;		// 问题对应的选项
	public AnswerState 				state;			// 回答状态

	public Question() {
	}
	
	public void reset() {
		if (null == this.options)
			return;
		if (this.options.size() == 0)
			return;
		for (Option option : this.options) {
			option.reset();
		}
		this.score = 0.0;
		this.state = AnswerState.nodo;
	}
	
	/**
	 * Sums only positive option scores and caches the sum; a sum of 0 is recomputed on each call.
	 * totalScore is an int, so += truncates at each step: options 2.5, -1 and 2.5 give 2, then 4.
	 */
	public int computeTotalScore() {
		if (totalScore > 0)
			return totalScore;
		if (options == null || options.size() <= 0)
			return 0;
		totalScore = 0;
		for (Option option : options) {
			if (option.score <= 0)
				continue;
			totalScore += option.score;
		}

		return totalScore;
	}

	public double getScore() {
		if (score < 0)
			score = 0;
		return score;
	}

	public boolean isFullScore() {
		return (getScore() >= computeTotalScore());
	}

	public boolean isAnswered() {
		return state != AnswerState.nodo;
	}
	
	/**
	 * State becomes did for every type, even for Completion and Title, which return false without
	 * changing an option.
	 */
	public boolean answer(String key){
		boolean result = true;
		
		switch (this.type) {
			case SingleChoice:
				result = answerSingle(key);
				break;
			case Judgment:
				result = answerSingle(key);
				break;
			case MultiChoice:
				result = answerMulti(key);
				break;
			case Cloze:
				result = answerCloze(key);
				break;
			case Wiresplice:
				result = answerWiresplice(key);
				break;
				default:
					result = false;
					break;
		}
		
		this.state = AnswerState.did;
		
		return result;
	}

	/**
	 * Marks the question as answered whatever fillInput returns.
	 */
	public boolean answerInput(String key, String input){
		boolean result = true;
		
		result = fillInput(key, input);
		this.state = AnswerState.did;
		
		return result;
	}
	
	private boolean fillInput(String key, String input){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		deselectAll();
		option.select();
		
		//answer是正确答案
		//input是用户作答
		option.input = input;
		// A mismatch leaves score and inputScore unchanged; a match sets the question's score to
		// this option's score, replacing any earlier value.
		if(option.answer.equals(input)){
			score = option.score;
			option.inputScore =option.score;
		}
		
		return result;
	}
	
	public boolean checkAnswer(String key){
		boolean result = true;
		
		switch (this.type) {
			case SingleChoice:
				result = deselectSingle(key);
				break;
			case Judgment:
				result = deselectSingle(key);
				break;
			case MultiChoice:
				result = deselectMulti(key);
				break;
			case Cloze:
				result = deselectCloze(key);
				break;
			case Wiresplice:
				result = deselectWiresplice(key);
				break;
			case Completion:
				result = clearOption(key);
				break;
				default:
					result = false;
					break;
		}
		
		//没有选中项时恢复为未作答
		if(countSelected() == 0){
			state = AnswerState.nodo;
		}
		return result;
	}
	
	/**
	 * Deselect and delete input answer
	 */
	private boolean clearOption(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		option.deselect();
		option.input ="";
		option.inputScore=0.0;
		
		// Only subtracts while score is positive; otherwise the score is left as it is.
		if(score > 0){
			score -= option.score;
		}
				
		return result;
	}
	
	/**
	 * Used for both SingleChoice and Judgment: all options are deselected, then the chosen one is
	 * selected and its score replaces the question's score. The key must match an option.
	 */
	private boolean answerSingle(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		deselectAll();
		option.select();
		
		score = option.score;
		
		return result;
	}
	
	private boolean answerMulti(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		option.select();
		
		// Each call adds the option's score, so the score is the sum over the chosen options.
		score += option.score;
		
		return result;
	}
	
	private boolean answerCloze(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		deselectAll();
		option.select();
		score = option.score;
		
		return result;
	}
	
	/**
	 * Unlike the other helpers, a key that matches no option returns false here.
	 */
	private boolean answerWiresplice(String key){
		boolean result = true;
		if(null == key){
			return false;
		}
		
		Option option = findOption(key);
		if(null == option){
			return false;
		}
		
		option.select();
		
		score += option.score;
		
		return result;
	}
	
	
	private boolean deselectSingle(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		option.deselect();
		
		score -= option.score;
		
		return result;
	}
	
	private boolean deselectMulti(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		option.deselect();
		score -= option.score;
		
		return result;
	}
	
	private boolean deselectCloze(String key){
		boolean result = true;
		
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		option.deselect();
		score -= option.score;
		
		return result;
	}
	

	/**
	 * Question of wiresplice. Cancels the selection of one option.
	 */
	private boolean deselectWiresplice(String key){
		Option option = findOption(key);
		if(null == key){
			return false;
		}
		
		option.deselect();
		score -= option.score;
		
		// Returns false after deselecting, so checkAnswer reports false for Wiresplice.
		return false;
	}
	
	
	
	/**
	 * Returns the first option whose key equals key, or null for a null key or no match.
	 */
	private Option findOption(String key){
		Option option = null;
		
		if(null == key){
			return null;
		}
		
		for(Option o : options){
			if(key.equals(o.key)){
				option = o;
				break;
			}
		}
		
		return option;
	}
	
	private boolean deselectAll(){
		boolean result = true;
		
		for(Option o : options){
			o.deselect();
		}
		
		return result;
	}
	
	private int countSelected(){
		int number = 0;
		
		for(Option o : options){
			if(o.selected){
				number ++;
			}
		}
		
		return number;
	}

	public void recycle() {
		for (Option option : this.options) {
			option.recycle();
		}
	}
}
