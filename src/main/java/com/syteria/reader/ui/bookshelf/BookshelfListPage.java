/*
 * A page whose content is a BrowserNavigationView and which is registered as an item listener with
 * the BookshelfController while entered. The controller is found through the host context, so one
 * must be registered there before this page is built.
 */
package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.app.PageNode;

public class BookshelfListPage extends PageNode
	implements BookshelfController.BookshelfListener {
	
	private final BookshelfController controller;
	private BrowserNavigationView navigationView;

	public BookshelfListPage(ComponentHost componentHost) {
		super(componentHost);

		controller = ManagedContextWrapper
				.findHostContext(this.getContext2())
				.getComponent(BookshelfController.class);
		
		navigationView = new BrowserNavigationView(getContext2());
		setContentView(navigationView);
	}

	@Override
	protected void onEnter() {
		super.onEnter();
		// Paired with the removal in onExit, so the controller holds this page only between enter
		// and exit.
		controller.addItemListener(this);
	}

	@Override
	protected void onExit() {
		super.onExit();
		controller.removeItemListener(this);
	}
	
	@Override
	protected void onStart(boolean fresh) {
		super.onStart(fresh);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
