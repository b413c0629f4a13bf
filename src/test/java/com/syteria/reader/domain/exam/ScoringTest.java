/*
 * Builds exam questions, pages and an exercise by hand and checks how answers score. Each option
 * carries a weight, a question scores the weights of what was chosen or typed, and a page adds up
 * its questions. The tests also cover checkAnswer on a chosen option, which the asserts expect to
 * clear it. They cover the pages an exercise shows after marking, and resetPages wiping every
 * answer.
 */
package com.syteria.reader.domain.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The scoring rules of domain.exam: a question scores the weights of what was chosen or typed. */
public class ScoringTest {
	/**
	 * Options get keys A, B, C… in the order of the weights, and answer texts 答案0, 答案1…. The keys
	 * stay letters only up to 26 weights. Every question starts in state nodo.
	 */
	private static Question question(Question.QuestionType type, double... weights) {
		Question question = new Question();
		question.type = type;
		question.state = Question.AnswerState.nodo;
		question.options = new ArrayList<Option>();
		for (int i = 0; i < weights.length; i++) {
			Option option = new Option();
			option.key = String.valueOf((char) ('A' + i));
			option.answer = "答案" + i;
			option.score = weights[i];
			question.options.add(option);
		}
		return question;
	}

	/**
	 * The page gets its own modifiable list of the given questions, so later changes to the list
	 * do not touch the varargs array.
	 */
	private static Page page(Question.QuestionType type, Question... questions) {
		Page page = new Page();
		page.type = type;
		page.questions = new ArrayList<Question>(Arrays.asList(questions));
		return page;
	}

	@Test
	public void singleChoiceIsRightOnlyWithTheWeightedOption() {
		// Weights 0, 2, 0 mean that only B scores.
		Question question = question(Question.QuestionType.SingleChoice, 0, 2, 0);
		// Choosing A counts as an answer but scores 0, so the question is answered without full
		// score.
		question.answer("A");
		assertTrue(question.isAnswered());
		assertFalse(question.isFullScore());
		// B replaces A, since a single choice holds one option, and the page then scores B's
		// weight of 2.
		question.answer("B");
		assertTrue(question.isFullScore());
		assertEquals(2, page(Question.QuestionType.SingleChoice, question).computeScore());
		// checkAnswer on the chosen option clears it: the question is no longer answered and its
		// score drops to 0.
		question.checkAnswer("B");
		assertFalse(question.isAnswered());
		assertEquals(0, question.getScore(), 0);
	}

	@Test
	public void multipleChoiceIsPartlyRightUntilEveryRightOptionAndNoWrongOneIsChosen() {
		// Weights 1, -1, 1 make A and C right and B wrong. Full score needs both A and C and not
		// B, and the page counts as complete only then.
		Question question = question(Question.QuestionType.MultiChoice, 1, -1, 1);
		Page page = page(Question.QuestionType.MultiChoice, question);
		question.answer("A");
		assertEquals(1, question.getScore(), 0);
		assertFalse(question.isFullScore());
		assertFalse(page.isComplete());
		question.answer("C");
		assertTrue(question.isFullScore());
		assertTrue(page.isComplete());
		// Adding B makes the sum 1 + 1 − 1 = 1, so the page scores 1 and the question loses its
		// full score.
		question.answer("B");
		assertEquals(1, page.computeScore());
		assertFalse(question.isFullScore());
		// checkAnswer on B takes it out again, which restores the full score.
		question.checkAnswer("B");
		assertTrue(question.isFullScore());
	}

	@Test
	public void fillInScoresOnlyTheExactAnswer() {
		// One blank weighted 2 whose answer text is 答案0. Typing 答案 answers it without scoring, and
		// only the exact text 答案0 scores.
		Question question = question(Question.QuestionType.Completion, 2);
		question.answerInput("A", "答案");
		assertTrue(question.isAnswered());
		assertFalse(question.isFullScore());
		question.answerInput("A", "答案0");
		assertTrue(question.isFullScore());
	}

	@Test
	public void wrongPagesAreListedUnderTheirTitleAndRedoClearsTheAnswers() {
		// Both questions give A weight 1. The right one picks A, and the wrong one picks B.
		Question right = question(Question.QuestionType.SingleChoice, 1, 0);
		Question wrong = question(Question.QuestionType.SingleChoice, 1, 0);
		Exercise exercise = new Exercise();
		exercise.title = "quiz1";
		exercise.pages = new ArrayList<Page>(Arrays.asList(page(Question.QuestionType.Title),
				page(Question.QuestionType.SingleChoice, right), page(Question.QuestionType.SingleChoice, wrong)));
		// Pages carry their own index, set here to their position: 0 for the title page, then 1
		// and 2.
		for (int i = 0; i < exercise.pages.size(); i++) {
			exercise.pages.get(i).index = i;
		}
		right.answer("A");
		wrong.answer("B");
		// the report marks each question first (isFullScore), as after a submit
		assertTrue(right.isFullScore());
		assertFalse(wrong.isFullScore());
		// After marking, only the title page and the page with the wrong answer are visible, and
		// the fully scored page is left out.
		assertEquals(Arrays.asList(exercise.pages.get(0), exercise.pages.get(2)), exercise.getVisiblePages());
		// After resetPages the answers and selections are gone, scores are back to 0, and all
		// three pages show again.
		exercise.resetPages();
		assertFalse(right.isAnswered());
		assertFalse(right.options.get(0).selected);
		assertEquals(0, right.getScore(), 0);
		assertEquals(3, exercise.getVisiblePages().size());
	}
}
