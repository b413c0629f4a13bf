// Stand-in for the org.geometerplus reader engine (not available): a popup panel of the reader
// activity whose views sit in the activity's layout.
package org.geometerplus.android.fbreader;

import android.widget.RelativeLayout;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;

public abstract class PopupPanel extends ZLApplication.PopupPanel {
	protected SimplePopupWindow popup;
	protected FBReader reader;
	protected RelativeLayout layout;
	public FixedTextPosition savedPosition;
	protected final ReaderApp application;

	protected PopupPanel(ReaderApp application) {
		super(application);
		this.application = application;
	}

	public void setViews(FBReader reader, RelativeLayout layout) {
		this.reader = reader;
		this.layout = layout;
	}

	@Override
	protected void show() {
		if (popup != null) {
			popup.show();
		}
	}

	@Override
	protected void hide() {
		if (popup != null) {
			popup.hide();
		}
	}

	/** Remembers the saved position for jumping back when the page has moved away from it. */
	public final void applyPosition() {
		final FBReaderApp app = (FBReaderApp) application;
		if (savedPosition != null && !savedPosition.equals(app.getTextView().getStartCursor())) {
			app.rememberPosition(savedPosition);
			app.storePosition();
		}
	}
}
