// Stand-in for the org.geometerplus reader engine (not available): looks notes up by place.
package org.geometerplus.android.fbreader.libraryService;

import java.util.ArrayList;

import org.geometerplus.fbreader.book.Note;

public class NoteRepository {
	private static final NoteRepository INSTANCE = new NoteRepository();

	public static NoteRepository getInstance() {
		return INSTANCE;
	}

	public ArrayList<Note> findNotes(long bookId, int paragraph, boolean withText) {
		return LibraryAccess.getInstance().findNotes(bookId, paragraph, withText);
	}
}
