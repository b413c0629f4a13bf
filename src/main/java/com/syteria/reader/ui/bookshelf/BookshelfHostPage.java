package com.syteria.reader.ui.bookshelf;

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

	protected BookshelfHostPage() {
		super(null);
	}
	
}
