/*
 * Hides the reader activity's text selection panel when run, ignoring any parameters.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.reader.ReaderApp;

class HidePanelAction extends ReaderAction {
	HidePanelAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		reader.hideSelectionPanel();
	}
}
