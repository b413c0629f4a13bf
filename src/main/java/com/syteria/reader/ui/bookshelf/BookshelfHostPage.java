package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.ComponentHost;
import com.syteria.reader.ui.ReaderHostPage;

public class BookshelfHostPage extends ReaderHostPage {
	private BookshelfPage shelfModel;
	private BookshelfController controller;
	
	@Override
	protected void onExit() {
		controller.onHide();
		super.onExit();
	}

	@Override
	protected void onStart(boolean fresh) {
		// Done before super.onStart, so the shelf page is already in front when the superclass
		// start runs.
		if (fresh) {
			bringToFront(shelfModel);
		}
		
		super.onStart(fresh);
	}

	@Override
	protected boolean handleFallbackBack() {
		return super.handleFallbackBack();
	}

	/**
	 * The shelf's controller is registered in this page's context, where every shelf view finds
	 * it; the shelf page is the bottom of this page's stack.
	 */
	public BookshelfHostPage(ComponentHost host) {
		super(host);
		controller = new BookshelfController(getContext2());
		shelfModel = new BookshelfPage(getContext2());
		addChild(shelfModel);
		addContentView(shelfModel.getContentView());
	}
	
}
