/*
 * Saves a note in one of two ways. A Bookmark parameter is stored directly through LibraryAccess.
 * A String parameter becomes the tag of a note built from the current selection, which updates the
 * selected note if there is one or saves a new note. Afterwards the selection is cleared and the
 * panel hidden.
 */
package org.geometerplus.android.fbreader;

import com.velrevio.LinksContext;

import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;

import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.zlibrary.text.view.TextPosition;

/**
 * 添加/更新笔记
 */
public class UpdateNoteAction extends ReaderAction {
	ReaderApp model;

	UpdateNoteAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
		this.model = fbreader;
	}

	@Override
	protected void run(Object... params) {
		// A note edited in LInksNoteEditActivity comes as a Bookmark and is kept as it is.
		if (params[0] instanceof Bookmark) {
			LibraryAccess.getInstance().saveBookmark((Bookmark) params[0]);
			return;
		}
		final ReaderView fbView = model
				.getTextView();
		final String selectedText = fbView.getSelectedText();
		TextPosition end = fbView.getSelectionEndPosition();
		int end_paragraph = end.getParagraphIndex();
		int end_element = end.getElementIndex();
		long id = fbView.getSelectedNoteId();
		// -1 means no note is selected, so a new note is saved; any other id is set on the rebuilt
		// note before update().
		if(id!=-1){//update
			Note bookmark = new Note(
                    LinksContext.userId, LinksContext.userId, fbView.getSelectionStartPosition(),
					end_paragraph, end_element, selectedText, (String) params[0]);
			bookmark.setMyId(id);
			bookmark.update();
		}else{
			Note bookmark = new Note(
                    LinksContext.userId, LinksContext.userId, fbView.getSelectionStartPosition(),
					end_paragraph, end_element, selectedText, (String) params[0]);
			bookmark.save();
		}
		// The selection is cleared and the panel hidden only on the String path, because the
		// Bookmark path returns earlier.
		fbView.clearSelection();
		reader.hideSelectionPanel();
	}
}
