package com.syteria.reader.ui.reading;

import android.graphics.PointF;
import android.view.View;

import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.bookshelf.Annotation;

/**
 * What the text selection menu asks the reading controller to do with a selection or annotation.
 */
public interface TextSelectionListener {
	void copyText(String content);

	void lookUp(String term);

	void createHighlight(Segment range, String text, String note);

	void addNote(Segment range, String text, String note);

	void removeAnnotation(Annotation comment);

	void editComment(Annotation comment);

	void changeColor(Annotation comment);

	/** A selection started at a point of the view. */
	void onPointTap(View target, PointF point);

	/** The selection's end moved to a point. */
	void onPointDrag(View target, PointF point);

	/** The finger left the selection at a point. */
	void onPointRelease(View target, PointF point);
}
