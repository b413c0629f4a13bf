/*
 * An action that passes its run parameters straight to the activity's toggle method.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

class ToggleAction extends ReaderAction {

	ToggleAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		baseActivity.toggle(params);
	}
	
	/**
	 * Always reports enabled, whatever the reader state.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}
}
