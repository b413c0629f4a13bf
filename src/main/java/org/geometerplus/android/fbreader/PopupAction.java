/*
 * Shows the selection panel when run with no parameters, or the note panel for a Note passed as
 * the first parameter.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.fbreader.reader.ReaderApp;

class PopupAction extends ReaderAction {
	PopupAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		if (params.length == 0)
			reader.showSelectionPanel();
		else {
			Note mark = (Note) params[0];
			reader.showNotePanel(mark);
		}
	}

	@Override
	public boolean isPopup() {
		return true;
	}
}
