/*
 * Turns a Book's reading progress into a BookViewState whose state is READ and whose text is
 * either the unread string or the progress string followed by a percent. The BookViewState's
 * progress field stays at -1 here.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.bookshelf.Book;

import java.text.DecimalFormat;

public class BookStateProvider {
	public static BookViewState createBookState(Context context, Book book) {
		assert (book != null);
		BookViewState state = new BookViewState();
		state.state = BookStateType.READ;
		float progress = book.getReadingProgress().percent;
		// Exact comparison: only a progress of exactly 0.0 counts as unread, so 0.04 still gets a
		// label, shown as "0.0%".
		if (Float.compare(progress, 0.0f) == 0){
			state.text = getString(context, R.string.bookshelf__book_view__schedule_unread);
		}else {
			// Pattern "0.0" keeps one decimal, so 42.37 is shown as "42.4%" after the progress
			// string and a space.
			DecimalFormat df = new DecimalFormat("0.0");
			String strprogress = getString(context, R.string.bookshelf__shared__reading_progress);
			state.text = strprogress + " " + df.format(progress) + "%";
		}
		return state;
	}

	private static String getString(Context context, int id) {
		return context.getString(id);
	}

	public enum BookStateType {
		EDIT, READ,

		// download
		CONNECTING, UPDATE, DOWNLOAD, DOWNLOADING, DOWNLOAD_PAUSED, DOWNLOAD_FAILED,

		// upload
		UPLOAD, UPLOADING, UPLOAD_PAUSED, UPLOAD_FAILED,
		
		GIFI
	}

	public static class BookViewState {
		/**
		 * -1 by default; createBookState does not set it.
		 */
		public float progress = -1;
		public String text = "";
		public BookStateType state = BookStateType.READ;
	}
}
