/*
 * Reading controller for EPUB books that differs from its base only in supplying an
 * EpubReadingMenu, built on its own host, as the active child.
 */
package com.syteria.reader.ui.reading;

import com.syteria.core.app.ComponentHost;

public class EpubReadingPanel extends ReadingController {

    public EpubReadingPanel(ComponentHost host, ReadingFeature control, ReadingView readingView) {
        super(host, control, readingView);
    }
	
	@Override
	protected ReadingMenuBase getActiveChild() {
		return new EpubReadingMenu(getContext2());
	}
}
