/*
 * Tests the contents panel that FBReader.showleise opens. With null it opens on the contents tree,
 * and with TRUE it opens on the notes list; the bookmarks list is the tab at index 2. Each tab's
 * list is found through tabList, which idles the main looper first. Jumps made from the panel are
 * expected to be undone by Back. Notes and bookmarks deleted from the panel are expected to leave
 * LibraryAccess as well as the list.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrevio.tree.NLevelTreeView;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TocTabsTest {
	/**
	 * Idling lets pending tab switches put their content into realtabcontent, and every tab's list
	 * must carry the android.R.id.list id to be found here.
	 */
	private static ListView tabList(FBReader fbreader) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) fbreader.findViewById(R.id.realtabcontent).findViewById(android.R.id.list);
	}

	@Test
	public void contentsTabJumpsToAChapterBackReturnsAndNotesTabDeletesANote() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		fbreader.showleise(null);
		NLevelTreeView toc = (NLevelTreeView) tabList(fbreader);
		// Page 2 is still in chapter one, so the first contents row is expected to be drawn in red
		// as the current chapter.
		app.getTextView().gotoPage(2);
		TextView first = (TextView) toc.getAdapter().getView(0, null, toc).findViewById(R.id.toc_tree_item_text);
		assertEquals(Color.RED, first.getCurrentTextColor());
		// Row 1 is chapter two. The click must hide the panel. The first Back must return to page
		// 2, where the jump began, and the second Back must finish the activity.
		toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("第二章 回信", app.getCurrentChapter().getText());
		assertEquals(View.GONE, fbreader.findViewById(R.id.fb_toc_panel).getVisibility());
		fbreader.onBackPressed();
		assertEquals(2, app.getTextView().pagePosition().current);
		fbreader.onBackPressed();
		assertTrue(fbreader.isFinishing());

		// "mark2" turns this selection into a note. Its row must name chapter one, and its delete
		// button must empty both the list and the stored notes.
		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 6, 0));
		app.runAction("mark2");
		fbreader.showleise(Boolean.TRUE);
		ListView notes = tabList(fbreader);
		assertEquals(1, notes.getAdapter().getCount());
		View row = notes.getAdapter().getView(0, null, notes);
		assertEquals("第一章 邮差", ((TextView) row.findViewById(R.id.bookmark_item_chapter)).getText().toString());
		row.findViewById(R.id.delete_btn).performClick();
		assertEquals(0, notes.getAdapter().getCount());
		assertEquals(0, LibraryAccess.getInstance().notes("0").size());
	}

	@Test
	public void noteOnTheLastParagraphOfAChapterShowsThatChaptersTitle() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// paragraph 7 ends chapter one, paragraph 8 starts chapter two
		app.getTextView().select(new TextPosition(7, 0, 0), new TextPosition(7, 4, 0));
		app.runAction("mark2");
		fbreader.showleise(Boolean.TRUE);
		ListView notes = tabList(fbreader);
		View row = notes.getAdapter().getView(0, null, notes);
		// Paragraph 7 is the last one of chapter one, so its note must not take the title of
		// chapter two, which starts at the next paragraph.
		assertEquals("第一章 邮差", ((TextView) row.findViewById(R.id.bookmark_item_chapter)).getText().toString());
	}

	@Test
	public void bookmarksTabAddsGoesToAndDeletesABookmark() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		app.getTextView().gotoPage(3);
		fbreader.showleise(null);
		((TabHost) fbreader.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		ListView bookmarks = tabList(fbreader);
		// Row 0 adds a bookmark for the current page (page 3), so the list then has two rows.
		// After going home, clicking row 1 must return to page 3, and a long click on it must
		// delete it.
		bookmarks.performItemClick(null, 0, 0);
		assertEquals(2, bookmarks.getAdapter().getCount());
		app.getTextView().gotoHome();
		bookmarks.performItemClick(null, 1, 1);
		assertEquals(3, app.getTextView().pagePosition().current);
		bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 1, 1);
		assertEquals(1, bookmarks.getAdapter().getCount());
		assertEquals(0, LibraryAccess.getInstance().bookmarks().size());
	}
}
