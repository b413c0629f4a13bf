package com.syteria.reader.domain.book;

import com.syteria.kernel.epublib.QzeMultiCallout;

/**
 * A picture with several callouts (a multi-callout) on a page.
 */
public interface Section extends PageItem {
	void release();

	int getIndex();

	Callout getCallout(int index);

	int getCalloutCount();

	boolean isSingleMode();

	QzeMultiCallout getMultiCallout();
}
