/*
 * Reading menu for EPUB books: its active child is inflated from the EPUB menu layout with no
 * parent, and activation adds nothing to the base class.
 */
package com.syteria.reader.ui.reading;

import android.view.View;
import android.view.ViewGroup;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;

class EpubReadingMenu extends ReadingMenu {

	public EpubReadingMenu(ComponentHost host) {
		super(host);
	}

	@Override
	protected View getActiveChild() {
		return inflate2(R.layout.reading__reading_menu_view_epub, (ViewGroup) null);
	}

	@Override
	protected void activate() {
		super.activate();		
	}
}
