package com.syteria.reader.ui.bookshelf;

import android.view.ViewGroup;

import android.widget.FrameLayout;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.app.PageNode;

public class BookshelfViewSwitcher extends PageNode
	implements BookshelfController.RefreshListener, BookshelfController.ViewStyleListener {
	
	private BookshelfController controller;
	private BookshelfBasePage currentPage;
	private BookshelfGridBrowser gridView;
	private BookshelfBasePage listView;
	
	@Override
	protected void onStart(boolean fresh) {
		super.onStart(fresh);
		
		if (fresh){
			bringToFront(currentPage);
		}
		// Refreshes on every start. The listeners added below are removed in onStop.
		activate();
		controller.addRefreshListener(this);
		controller.addStyleListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		controller.removeRefreshListener(this);
		controller.removeStyleListener(this);
	}

	@Override
	public void onViewStyleChanged(ShelfViewStyle viewStyle, BookSortType sortType) {
		assert (currentPage != null);
		// The old page is removed as a child and from the content view before switchView adds the
		// new one.
		removeChild(currentPage);
		((ViewGroup) getContentView()).removeView(currentPage.getContentView());
		switchView(viewStyle);
		bringToFront(currentPage);
	}

	@Override
	public void onShelfRefresh() {
		activate();
	}
	
	private void switchView(ShelfViewStyle viewStyle){
		// Grid shows the grid browser page, List the list browser page.
		if (viewStyle == ShelfViewStyle.Grid){
			currentPage = getActiveChild();
		} else {
			currentPage = getListPage();
		}
		addChild(currentPage);
		((ViewGroup) getContentView()).addView(currentPage.getContentView());
	}
	
	/**
	 * Created once and reused across style switches.
	 */
	private BookshelfGridBrowser getActiveChild(){
		if (gridView == null){
			gridView = new BookshelfGridBrowser(getContext2());
		}
		return gridView;
	}
	
	private BookshelfBasePage getListPage() {
		if (listView == null) {
			listView = new BookshelfBasePage(getContext2()) {
				@Override
				protected BooksBrowserView activate() {
					return new ListBrowserView(getContext2());
				}
			};
		}
		return listView;
	}

	private void activate() {
		assert (currentPage != null);
		currentPage.getActiveChild();
	}

	public BookshelfViewSwitcher(ComponentHost host) {
		super(host);
		controller = ManagedContextWrapper.findHostContext(getContext2()).getComponent(BookshelfController.class);
		setContentView(new FrameLayout(getContext2()));
		switchView(controller.getViewStyle());
	}

}
