/*
 * Lists the library's bookmarks below a leading "new" row. A tap on that row saves a bookmark at
 * the reading position, and a tap on any other row jumps to that bookmark. A long press on a
 * bookmark row deletes it. Each change calls refresh, which reloads the bookmarks from
 * LibraryAccess and rebuilds the adapter, so the field and the rows stay in step.
 */
package com.velrevio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * Bookmarks tab. The first row adds a bookmark at the current page; a tap on a bookmark goes
 * there, a long press deletes it.
 */
public class BookmarkListFragment extends ListFragment implements Refreshable {
	/**
	 * Matches the rows after the first, so row position p maps to index p - 1; refresh replaces
	 * it.
	 */
	private List<Bookmark> bookmarks;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The "new" row has no long-press action; returning false leaves the event
				// unhandled.
				if (position == 0) {
					return false;
				}
				LibraryAccess.getInstance().deleteBookmark(bookmarks.get(position - 1));
				refresh();
				return true;
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FBReaderApp reader = (FBReaderApp) ZLApplication.Instance();
				if (position == 0) {
					LibraryAccess.getInstance().saveBookmark(reader.createBookmark(40, true));
					refresh();
					return;
				}
				Bookmark bookmark = bookmarks.get(position - 1);
				// Moves the text view to the bookmark's paragraph, element and character, then
				// stores that position as the book's current one.
				reader.getTextView().gotoPosition(bookmark.ParagraphIndex, bookmark.ElementIndex, bookmark.CharIndex);
				reader.storePosition();
				((FBReader) getActivity()).getHandler().obtainMessage(10).sendToTarget();
			}
		});
		// This first fill runs after both listeners are set.
		refresh();
	}

	@Override
	public void refresh() {
		bookmarks = LibraryAccess.getInstance().bookmarks();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// The leading row is the localized "new" label with a plus sign; this row is why positions
		// are offset by one.
		adapter.add("＋ " + ZLResource.resource("bookmarksView").getResource("new").getValue());
		for (Bookmark bookmark : bookmarks) {
			adapter.add(bookmark.getOriginalText());
		}
		ListView list = getListView();
		list.setAdapter(adapter);
	}
}
