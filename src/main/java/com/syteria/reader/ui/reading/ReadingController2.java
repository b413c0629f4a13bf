package com.syteria.reader.ui.reading;

import android.graphics.drawable.Drawable;

import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.bookshelf.Annotation;

import java.util.List;
import java.util.Map;

/**
 * What a page view needs from the reader: the document, the selection, highlights and
 * annotations to paint, and the reading icons.
 */
public interface ReadingController2 {
	Document getDocument();

	Segment getSelection();

	Drawable getSelectionDrawable();

	boolean isSelectionIndicatorShown();

	Map<Drawable, List<Segment>> getHighlights();

	Segment getActiveColorText();

	Annotation[] getAnnotations();

	Drawable getIcon(ReadingIcon icon);
}
