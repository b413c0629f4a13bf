package com.syteria.reader.ui.reading;

import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.ui.general.PagesView;

/**
 * A page of the reading view: its range of the document, its page view and the drawable that
 * paints it.
 */
public interface Page2 extends PagesView.PageSlot {
	BookRange getRange();

	PageDrawable getDrawable();

	/** Whether the page shows on screen now. */
	boolean isVisible();

	/** Whether the page holds no content. */
	boolean isEmpty();
}
