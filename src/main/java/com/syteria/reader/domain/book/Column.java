/*
 * Declares only accessors: subclasses supply the page kind and the exercise, both as an Exercise
 * and as a QzeExercise.
 */
package com.syteria.reader.domain.book;

import com.syteria.kernel.epublib.QzeExercise;
import com.syteria.reader.domain.exam.Exercise;

/**
 * An exercise block on a page.
 */
public abstract class Column {
	public abstract int getPageKind();

	public abstract Exercise getExercise();

	public abstract QzeExercise getQzeExercise();
}
