/*
 * Asks the reader model to refresh itself, ignoring any parameters.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.reader.ReaderApp;

class RefreshAction extends ReaderAction {
	RefreshAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		model.refresh();
	}
}
