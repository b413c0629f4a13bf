// Stand-in for the org.geometerplus reader engine (not available): the open book's bookmarks. The
// first row keeps the bookmark handed in the intent; choosing a bookmark goes there.
package org.geometerplus.android.fbreader.bookmark;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.telvirix.android.intent.ReaderIntents;

public class BookmarksActivity extends ListActivity {
	private List<Bookmark> bookmarks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In this stub only the open book's plain bookmarks are listed, while the engine's
		// bookmarks screen also has tabs for the bookmarks of all books and for search.
		bookmarks = LibraryAccess.getInstance().bookmarks();
		final List<String> rows = new ArrayList<String>();
		rows.add("+ " + ReaderIntents.getBookmark(getIntent()).getOriginalText());
		for (Bookmark b : bookmarks) {
			rows.add(b.getOriginalText());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			LibraryAccess.getInstance().saveBookmark(ReaderIntents.getBookmark(getIntent()));
		} else {
			final Bookmark b = bookmarks.get(position - 1);
			((FBReaderApp) ZLApplication.Instance()).getTextView().gotoPosition(b.ParagraphIndex, b.ElementIndex, b.CharIndex);
		}
		finish();
	}
}
