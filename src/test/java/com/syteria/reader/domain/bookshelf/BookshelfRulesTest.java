/*
 * Runs under Robolectric against the BookshelfManager singleton. Before each test it waits for the
 * app's init, starts a StubServer and copies one EPUB from it into a temp file. The tests check
 * that importing the same path twice yields one Book and one new row, and that a saved reading
 * position comes back after a refresh. The shelf is shared, so the row count is taken relative to
 * what it held before.
 */
package com.syteria.reader.domain.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syteria.reader.ReaderApp;
import com.syteria.reader.domain.epub.BookPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubserver.StubServer;

/**
 * The shelf rules the open path rests on: a file is imported once, and the reading progress is a
 * percent kept in the book's row.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfRulesTest {

	private StubServer server;
	private File book;

	@Before
	public void setUp() throws Exception {
		ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
		// Runs the main looper's queued work up to 500 times, 10 ms of sleep apart, until
		// isInitFinished reports true. If init never finishes, the loop just ends and setUp goes
		// on.
		for (int i = 0; i < 500 && !app.isInitFinished(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server = StubServer.start(0, 0);
		book = File.createTempFile("clockgarden", ".epub");
		// Downloads the book from the server's API port into the temp file.
		try (InputStream in = new URL("http://127.0.0.1:" + server.apiPort() + "/files/books/2/clockgarden.epub").openStream();
				FileOutputStream out = new FileOutputStream(book)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sameFileIsImportedOnce() {
		BookshelfManager shelf = BookshelfManager.getInstance();
		int before = shelf.getAllBooks().length;
		Book first = shelf.importBook(book.getPath());
		Book second = shelf.importBook(book.getPath());
		assertSame(first, second);
		// Only one row is added, although importBook ran twice.
		assertEquals(before + 1, shelf.getAllBooks().length);
		// createTempFile puts a random part between the prefix and ".epub", so only the title's
		// start is compared with the prefix.
		assertEquals("clockgarden", first.getTitle().substring(0, "clockgarden".length()));
		assertTrue(shelf.getDefaultCategory().containsItem(first));
		assertSame(first, shelf.findBookByPath(book.getPath()));
	}

	@Test
	public void progressIsAPercentKeptInTheRow() {
		BookshelfManager shelf = BookshelfManager.getInstance();
		Book book = shelf.importBook(this.book.getPath());
		assertEquals(0f, book.getReadingProgress().percent, 0f);
		// Saves chapter 1, paragraph 4, page index 3 and 42.5 percent. The asserts below read each
		// of them back.
		shelf.saveReadingPosition(book.getBookId(),
				new ReadingPosition(new BookPosition(1, 4, 0), 3, 42.5f, new ReadingAnchor(), null));
		// Reloads this Book before its position is read. The percent is also checked through a
		// fresh findBookByPath lookup.
		book.refresh();
		assertEquals(42.5f, shelf.findBookByPath(this.book.getPath()).getReadingProgress().percent, 0.001f);
		BookPosition kept = (BookPosition) book.getReadingPosition().location;
		assertEquals(1, kept.getChapter());
		assertEquals(4, kept.getParagraph());
		assertEquals(3, book.getReadingPosition().pageIndex);
		assertNotEquals(0, book.getReadingPosition().toString().length());
	}
}
