// Stand-in for the org.geometerplus reader engine (not available): the view of a popup panel,
// laid over the page and shown or hidden as the panel is.
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SimplePopupWindow extends LinearLayout {
	public SimplePopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
