// Stand-in for the org.geometerplus reader engine (not available): a note on a passage of the open
// book, in a style, kept in the library.
package org.geometerplus.fbreader.notes;

import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;

public class Note extends org.geometerplus.fbreader.book.Note {
	public Note() {
	}

	public Note(String userId, String ownerId, TextPosition start, int endParagraph, int endElement,
			String originalText, String style) {
		UserId = userId;
		ParagraphIndex = start.getParagraphIndex();
		ElementIndex = start.getElementIndex();
		CharIndex = start.getCharIndex();
		EndParagraphIndex = endParagraph;
		EndElementIndex = endElement;
		MyIndex = endElement;
		myOriginalText = originalText;
		Style = style;
		final Book book = ((ReaderApp) ZLApplication.Instance()).getCurrentBook();
		BookId = book.getId();
		BookTitle = book.getTitle();
	}

	public void setMyIndex(int index) {
		MyIndex = index;
	}

	public void setMyEndParagraphIndex(int index) {
		EndParagraphIndex = index;
	}

	public void setMyEndElementIndex(int index) {
		EndElementIndex = index;
	}

	public void save() {
		LibraryAccess.getInstance().saveBookmark(this);
	}

	/** Writes the note over the stored one of its id, keeping that one's text and date where it has none. */
	public void update() {
		final Bookmark stored = LibraryAccess.getInstance().getBookmark(myId);
		if (stored != null) {
			if (myText.length() == 0) {
				myText = stored.getText();
			}
			CreationTimestamp = stored.CreationTimestamp;
		}
		LibraryAccess.getInstance().saveBookmark(this);
	}
}
