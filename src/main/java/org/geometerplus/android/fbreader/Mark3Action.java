/*
 * Saves the current selection as a note tagged "3" from its start position, end paragraph, end
 * element and selected text, then clears the selection.
 */
package org.geometerplus.android.fbreader;

import com.velrevio.LinksContext;

import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.zlibrary.text.view.TextPosition;

public class Mark3Action extends ReaderAction {
	Mark3Action(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final ReaderView fbView = model.getTextView();
		final String selectedText = fbView.getSelectedText();
		TextPosition end = fbView.getSelectionEndPosition();
		int end_paragraph = end.getParagraphIndex();
		int end_element = end.getElementIndex();
		Note bookmark = new Note(
				LinksContext.userId, LinksContext.userId, fbView.getSelectionStartPosition(),
				end_paragraph, end_element, selectedText, "3");
		// The note is saved before the selection is cleared, and every value it uses was read from
		// the selection above.
		bookmark.save();
		fbView.clearSelection();
	}
}
