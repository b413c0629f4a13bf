/*
 * Saves the current selection as a note tagged "2" from its start position, end paragraph, end
 * element and selected text, then clears the selection.
 */
package org.geometerplus.android.fbreader;

import com.velrevio.LinksContext;

import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.zlibrary.text.view.TextPosition;

public class Mark2Action extends ReaderAction {
	Mark2Action(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final ReaderView fbView = model.getTextView();
		final String selectedText = fbView.getSelectedText();
		TextPosition end = fbView.getSelectionEndPosition();
		int end_paragraph = end.getParagraphIndex();
		int end_element = end.getElementIndex();
		// LinksContext.userId fills both of the first two arguments, and the tag "2" is the only
		// value that differs from the other mark actions.
		Note bookmark = new Note(
				LinksContext.userId, LinksContext.userId, fbView.getSelectionStartPosition(),
				end_paragraph, end_element, selectedText, "2");
		bookmark.save();
		fbView.clearSelection();
	}
}
