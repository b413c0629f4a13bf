// Stand-in for the org.geometerplus reader engine (not available): the library's store of
// bookmarks and notes, an SQLite table of the app. A row with a style is a note. A change is
// shown on the page at once.
package org.geometerplus.android.fbreader.libraryService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.BookSerializer;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.book.Note;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class LibraryAccess extends SQLiteOpenHelper {
	private static LibraryAccess ourInstance;

	public static synchronized LibraryAccess getInstance() {
		final Context context = ((ReaderApp) ZLApplication.Instance()).getContext();
		if (ourInstance == null || ourInstance.context != context) {
			if (ourInstance != null) {
				ourInstance.close();
			}
			ourInstance = new LibraryAccess(context);
		}
		return ourInstance;
	}

	private final Context context;

	private LibraryAccess(Context context) {
		super(context, "fbreader_library.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book INTEGER, user TEXT,"
				+ " style TEXT, paragraph INTEGER, end_paragraph INTEGER, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private long currentBookId() {
		final Book book = ((ReaderApp) ZLApplication.Instance()).getCurrentBook();
		return book == null ? 0 : book.getId();
	}

	public void saveBookmark(Bookmark bookmark) {
		final ContentValues values = new ContentValues();
		values.put("book", bookmark.BookId);
		values.put("user", bookmark.UserId);
		values.put("style", bookmark.Style);
		values.put("paragraph", bookmark.ParagraphIndex);
		values.put("end_paragraph", bookmark.EndParagraphIndex);
		values.put("data", BookSerializer.serialize(bookmark));
		if (bookmark.getMyId() == -1) {
			bookmark.setMyId(getWritableDatabase().insert("bookmarks", null, values));
		} else {
			getWritableDatabase().update("bookmarks", values, "id = ?", new String[] { String.valueOf(bookmark.getMyId()) });
		}
		((ReaderApp) ZLApplication.Instance()).refresh();
	}

	public void deleteBookmark(Bookmark bookmark) {
		getWritableDatabase().delete("bookmarks", "id = ?", new String[] { String.valueOf(bookmark.getMyId()) });
		((ReaderApp) ZLApplication.Instance()).refresh();
	}

	public Bookmark getBookmark(long id) {
		final List<Bookmark> found = query("id = ?", String.valueOf(id));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The open book's notes, of one user or (for null) of all. */
	public List<Bookmark> notes(String userId) {
		return userId == null
				? query("book = ? AND style != ''", String.valueOf(currentBookId()))
				: query("book = ? AND style != '' AND user = ?", String.valueOf(currentBookId()), userId);
	}

	/** The open book's plain bookmarks. */
	public List<Bookmark> bookmarks() {
		return query("book = ? AND style = ''", String.valueOf(currentBookId()));
	}

	/** Notes of a book whose passage takes in a paragraph; with withText, only those the reader wrote on. */
	public ArrayList<Note> findNotes(long bookId, int paragraph, boolean withText) {
		final ArrayList<Note> notes = new ArrayList<Note>();
		for (Bookmark b : query("book = ? AND style != '' AND paragraph <= ? AND end_paragraph >= ?",
				String.valueOf(bookId), String.valueOf(paragraph), String.valueOf(paragraph))) {
			if (!withText || b.getText().length() > 0) {
				notes.add((Note) b);
			}
		}
		return notes;
	}

	/** The file the reader attached to a note, when there is one. */
	public File noteFile(long id) {
		final File file = new File(new File(context.getFilesDir(), "notes"), String.valueOf(id));
		return file.exists() ? file : null;
	}

	private List<Bookmark> query(String where, String... args) {
		final List<Bookmark> list = new ArrayList<Bookmark>();
		try (Cursor cursor = getReadableDatabase().query("bookmarks", new String[] { "id", "data" }, where, args,
				null, null, "paragraph, id")) {
			while (cursor.moveToNext()) {
				final Bookmark bookmark = BookSerializer.deserializeBookmark(cursor.getString(1));
				bookmark.setMyId(cursor.getLong(0));
				list.add(bookmark);
			}
		}
		return list;
	}
}
