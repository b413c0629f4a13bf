// Stand-in for the org.geometerplus reader engine (not available): the reader application of a
// book file. It opens the book at the position stored for it (a book whose file is gone goes to the
// sync notifier), stores the position again, and keeps positions to jump back to.
package org.geometerplus.fbreader.fbreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velrevio.ReaderLauncher;

import java.io.File;
import java.io.IOException;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.network.sync.SyncData;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;
import org.geometerplus.zlibrary.text.view.TextPosition;

public class FBReaderApp extends ReaderApp {
	private final SharedPreferences prefs;

	public FBReaderApp(Context context) {
		super(context);
		prefs = getContext().getSharedPreferences("fbreader", Context.MODE_PRIVATE);
	}

	/** Opens a book; one whose file is gone is told of through the sync notifier (and not opened). */
	public void openBook(Book book) throws IOException {
		final File file = new File(book.getPath());
		if (!file.exists() && syncNotifier != null) {
			final SyncData.ServerBookInfo info = new SyncData.ServerBookInfo();
			info.hashes.add(String.valueOf(book.getId()));
			info.title = book.getTitle();
			info.downloadUrl = Uri.fromFile(file).toString();
			syncNotifier.showMissingBookNotification(info);
		}
		bookModel = BookModel.load(book);
		this.book = book;
		jumpBackStack.clear();
		final String[] stored = prefs.getString("position." + book.getId(), "0,0,0").split(",");
		getTextView().clearSelection();
		getTextView().setModel(bookModel.getTextModel(), new TextPosition(
				Integer.parseInt(stored[0]), Integer.parseInt(stored[1]), Integer.parseInt(stored[2])));
		getTextView().refreshHighlightings();
	}

	/** Keeps a position to come back to with jumpBack. */
	public void rememberPosition(FixedTextPosition position) {
		jumpBackStack.push(position);
	}

	/** Stores the page's start for the book, and how far into the book it is for BookRatio. */
	public void storePosition() {
		if (book == null) {
			return;
		}
		final TextPosition start = getTextView().getStartCursor();
		prefs.edit().putString("position." + book.getId(),
				start.getParagraphIndex() + "," + start.getElementIndex() + "," + start.getCharIndex()).apply();
		final Context context = getContext();
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putFloat(ReaderLauncher.bookId + ".bookratio",
						(start.getParagraphIndex() + 1) / (float) bookModel.getTextModel().getParagraphsNumber())
				.apply();
	}

	public TocTree getCurrentChapter() {
		return chapterOf(getTextView().getStartCursor().getParagraphIndex());
	}
}
