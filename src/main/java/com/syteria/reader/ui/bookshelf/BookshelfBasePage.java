/*
 * A base page that hosts a BooksBrowserView supplied by a subclass through activate() and keeps it
 * in step with the BookshelfManager. While started, it is registered as the manager's refresh,
 * item and items listener, and it reloads the view when items change or when it resumes after a
 * non-fresh start. onStop unregisters it. It also owns a BookshelfListPage child that is brought
 * to the front on start and detached on stop.
 */
package com.syteria.reader.ui.bookshelf;

import android.os.Handler;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.domain.bookshelf.BookshelfManager;

public abstract class BookshelfBasePage extends PageNode
	implements BookshelfManager.RefreshListener, BookshelfManager.ItemChangeListener,
	BookshelfManager.ItemsChangeListener, BookshelfCallback {
	
	private Handler handler = new Handler();
	/**
	 * Child page built with this page's context; it is brought to the front on every start and
	 * detached from the stack on every stop.
	 */
	private BookshelfListPage controller = new BookshelfListPage(getContext2());
	protected final BooksBrowserView browserView;
	
	public BookshelfBasePage(ComponentHost componentHost) {
		super(componentHost);
		
		addChild(controller);
		// activate() runs inside this constructor, before a subclass's own field initializers, so
		// an override must build its view without relying on them.
		browserView = activate();
		setContentView(browserView);
	}
	
	/**
	 * Reloads the browser view; the item-change callbacks and a non-fresh start both come here.
	 */
	public void getActiveChild(){
		browserView.refresh();
	}
	
	@Override
	protected void onStart(boolean fresh) {
		super.onStart(fresh);
		
		// The listeners below are unregistered while the page is stopped, so a resumed page
		// reloads to pick up changes made in that time; a fresh start keeps the view as built.
		if(!fresh){
			getActiveChild();
		}
		
		// Registration matches the removals in onStop; all three listener kinds point at this
		// page.
		if (BookshelfManager.getInstance() != null){
			BookshelfManager.getInstance().addBookshelfRefreshListener(this);
			BookshelfManager.getInstance().addOnItemChangeListener(this);
			BookshelfManager.getInstance().addOnItemsChangeListener(this);
		}
		
		bringToFront(controller);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		BookshelfManager.getInstance().removeBookshelfRefreshListener(this);
		BookshelfManager.getInstance().removeOnItemChangeListener(this);
		BookshelfManager.getInstance().removeOnItemsChangeListener(this);
		detachFromStack(controller);
	}
	
	@Override
	protected boolean handleFallbackBack() {
		// Back is reported as handled only while the browser view is in edit mode.
		return browserView.isEditing();
	}
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onItemsChanged(){
		getActiveChild();
	}

	@Override
	public void onItemChanged(){
		getActiveChild();
	}
	
	protected abstract BooksBrowserView activate();
}
