/*
 * An action that asks the reader activity to refresh itself and ignores any parameters passed to
 * run.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

class RefreshAction2 extends ReaderAction {

	RefreshAction2(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		baseActivity.refresh();
	}

}
