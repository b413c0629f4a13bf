/*
 * Tests the sync notifier's missing-book notices, the bookmarks and library activities started
 * from the reader, and reopening a reader after another book was shown. Notifications are posted
 * off the test thread, so notificationsAfter waits for them. All tests share the FBReaderApp from
 * ZLApplication.Instance() after a book is opened.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.velrevio.ReaderBooks;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.geometerplus.android.fbreader.bookmark.BookmarksActivity;
import org.geometerplus.android.fbreader.library.LibraryActivity;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.network.sync.SyncData;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncAndLibraryTest {
	/**
	 * Counts notifications, runs the action, then polls up to 50 times at 20 ms (about 1 s) until
	 * the count changes, and waits 100 ms more for late posts. It returns every posted
	 * notification, not only new ones. If nothing is posted, it returns the old list after about
	 * 1.1 s.
	 */
	private static List<Notification> notificationsAfter(Runnable action) throws InterruptedException {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int before = shadowOf(manager).getAllNotifications().size();
		action.run();
		for (int i = 0; i < 50 && shadowOf(manager).getAllNotifications().size() == before; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void missingBookIsNotifiedOnceWithinFiveMinutesAndAnotherAtOnce() throws Exception {
		ReaderBooks.open("valley-letters.txt", "山谷来信");
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		SyncData.ServerBookInfo info = new SyncData.ServerBookInfo();
		info.hashes = Arrays.asList("a1b2");
		info.title = "种子旅行记";
		info.downloadUrl = "http://127.0.0.1/books/seeds.txt";
		// The notice must carry the book title as its text, and tapping it must open the book's
		// downloadUrl.
		List<Notification> posted = notificationsAfter(() -> app.syncNotifier.showMissingBookNotification(info));
		assertEquals(1, posted.size());
		assertEquals("种子旅行记", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("http://127.0.0.1/books/seeds.txt", tap.getDataString());

		info.title = "again";
		// A repeat with the same hashes but a new title must post nothing. A book with other
		// hashes must post a second notice at once.
		assertEquals(1, notificationsAfter(() -> app.syncNotifier.showMissingBookNotification(info)).size());
		SyncData.ServerBookInfo other = new SyncData.ServerBookInfo();
		other.hashes = Arrays.asList("c3d4");
		other.title = "山谷来信";
		assertEquals(2, notificationsAfter(() -> app.syncNotifier.showMissingBookNotification(other)).size());
	}

	@Test
	public void bookmarksAndLibraryOpenWithTheBookAndADeletedOneIsNotified() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		app.runAction("bookmarks");
		Intent bookmarks = shadowOf(fbreader).getNextStartedActivity();
		assertEquals(BookmarksActivity.class.getName(), bookmarks.getComponent().getClassName());
		BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class, bookmarks).setup().get();
		// Clicking row 0 in BookmarksActivity must store one bookmark.
		shadowOf(list.getListView()).performItemClick(0);
		assertEquals(1, LibraryAccess.getInstance().bookmarks().size());

		app.runAction("library");
		Intent library = shadowOf(fbreader).getNextStartedActivity();
		LibraryActivity books = Robolectric.buildActivity(LibraryActivity.class, library).setup().get();
		ListView files = books.getListView();
		// The library lists the book by its file name.
		assertEquals("valley-letters.txt", files.getAdapter().getItem(0));

		// The book file is deleted before it is picked from the library. The reader then started
		// must post "书籍不在本机" with the name minus its extension. The last notification is used
		// because earlier ones can remain from before.
		assertTrue(new File(app.getCurrentBook().getPath()).delete());
		shadowOf(files).performItemClick(0);
		Intent missing = shadowOf(books).getNextStartedActivity();
		List<Notification> posted = notificationsAfter(() -> Robolectric.buildActivity(FBReader.class, missing).setup());
		Notification notice = posted.get(posted.size() - 1);
		assertEquals("书籍不在本机", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("valley-letters", notice.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void backFromABookOpenedFromTheLibraryTheReaderHasItsOwnBookAgain() throws Exception {
		ActivityController<FBReader> first = ReaderBooks.open("valley-letters.txt", "山谷来信");
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		int pages = app.getTextView().pagePosition().total;
		first.pause();
		// A second reader is opened and destroyed. After the first one resumes, it must still use
		// the same FBReaderApp and show its own book's page total.
		ReaderBooks.open("seeds.txt", "种子旅行记").pause().stop().destroy();
		first.resume();
		assertSame(app, ZLApplication.Instance());
		assertEquals(pages, app.getTextView().pagePosition().total);
	}
}
