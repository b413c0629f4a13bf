/*
 * Inflates a navigation layout into this frame, keeps a reference to its content frame, and places
 * a new BookSortView, centered, inside the layout's sort frame.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;

public class BrowserNavigationView extends FrameLayout {

	
	private FrameLayout contentView;

	public BrowserNavigationView(Context context) {
		super(context);
		inflate(context, R.layout.bookshelf__browser_navigateion_view, this);
		contentView=(FrameLayout) findViewById(R.id.bookshelf__browser_navigateion_view__content);
		FrameLayout sortFrame=(FrameLayout) findViewById(R.id.bookshelf__browser_navigateion_view__sort);
		sortFrame.addView(new BookSortView(context),new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

}
