/*
 * Keeps growing lists of BookView and CategoryView objects and hands out one that is not attached,
 * creating a new one only when every pooled view is attached. Views are never removed, and whether
 * a view counts as attached is decided by the view itself.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ShelfViewPool {
	private final Context context;
	private final List<BookView> bookViews = new ArrayList();
	private final List<CategoryView> categoryViews = new ArrayList();

	public ShelfViewPool(Context context) {
		this.context = context;
	}

	/**
	 * Returns the first view that is not attached. Only newly created views get markAttached() here. The
	 * pool never shrinks.
	 */
	public BookView obtainBookView() {
		for (BookView view : bookViews) {
			if (!view.isAttached()) {
				return view;
			}
		}
		// A reused view is returned unmarked, so until the caller attaches it, another call
		// returns that same view; a new view is marked first.
		BookView view = createBookView();
		view.markAttached();
		bookViews.add(view);
		return view;
	}

	/**
	 * Same search-then-create rule as obtainBookView, applied to the category views.
	 */
	public CategoryView obtainCategoryView() {
		for (CategoryView view : categoryViews) {
			if (!view.isAttached()) {
				return view;
			}
		}
		CategoryView view = createCategoryView();
		view.markAttached();
		categoryViews.add(view);
		return view;
	}

	private BookView createBookView() {
		return new BookView(context);
	}
	
	private CategoryView createCategoryView() {
		return new CategoryView(context);
	}
}
