/*
 * A HeaderView that, when built, copies the background drawable of the ReaderView component found
 * in its host context, and keeps its own background when none is found.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.ReaderView;

public class PageHeaderView extends HeaderView {
	public PageHeaderView(Context context) {
		this(context, null);
	}

	public PageHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ReaderView reader = ManagedContextWrapper.findHostContext(context)
				.getComponent(ReaderView.class);
		if (reader != null)
			setBackgroundDrawable(reader.getBackgroundDrawable());
	}
}
