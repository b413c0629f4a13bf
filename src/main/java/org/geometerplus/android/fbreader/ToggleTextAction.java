/*
 * Returns to the previous position when the model can jump back; otherwise it closes the reader
 * window.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.reader.ReaderApp;

class ToggleTextAction extends ReaderAction {
	ToggleTextAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		if(!model.jumpBack())
			model.closeWindow();
	}

}
