/*
 * Tests PositionStore, which keeps the start position of each page per book as a JSON array in the
 * app's shared preferences. The key is "links.page.list.d." plus the book id, and the current book
 * is taken from the static ReaderLauncher.bookId. Loads go through a cache, so each test clears it
 * before reading positions back.
 */
package org.galvovik.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velrevio.ReaderBooks;
import com.velrevio.ReaderLauncher;

import java.util.ArrayList;
import java.util.Arrays;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PositionStoreTest {
	/**
	 * Returns how many positions are stored for the book. The "[]" default makes a book with
	 * nothing stored count as 0.
	 */
	private static int stored(String bookId) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return new JSONArray(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getString("links.page.list.d." + bookId, "[]")).length();
	}

	private static int pages() {
		return ((FBReaderApp) ZLApplication.Instance()).getTextView().pagePosition().total;
	}

	@Test
	public void eachBookKeepsItsOwnPagePositions() throws Exception {
		ReaderBooks.open("valley-letters.txt", "山谷来信");
		int valley = pages();
		assertTrue(valley > 3);
		// Opening a book is expected to store one position per page, so the stored count equals
		// the page total.
		assertEquals(valley, stored("valley-letters.txt"));
		ReaderBooks.open("seeds.txt", "种子的旅行");
		assertEquals(pages(), stored("seeds.txt"));
		assertEquals(valley, stored("valley-letters.txt"));

		// The id is set and the cache emptied so that loadPositions reads this book's stored list,
		// not what was cached for the second book.
		ReaderLauncher.bookId = "valley-letters.txt";
		PositionStore.clearCache();
		assertEquals(valley, PositionStore.loadPositions(RuntimeEnvironment.getApplication()).size());
	}

	@Test
	public void pageOfAParagraphIsTheFirstPageStartingFromTheParagraphBefore() {
		Context context = RuntimeEnvironment.getApplication();
		ReaderLauncher.bookId = "rules";
		PositionStore.savePositions(context, new ArrayList<PagePosition>(Arrays.asList(
				new PagePosition(0, 0, 0), new PagePosition(2, 0, 0), new PagePosition(5, 3, 0))));
		PositionStore.clearCache();
		// Pages 1 to 3 start at paragraphs 0, 2 and 5. Paragraph 1 maps to page 1, paragraph 3 to
		// page 2 and paragraph 5 to page 3, while paragraph 99, past every start, gets the last
		// page, 3.
		assertEquals(1, PositionStore.indexForPage(context, 1));
		assertEquals(2, PositionStore.indexForPage(context, 3));
		assertEquals(3, PositionStore.indexForPage(context, 5));
		assertEquals(3, PositionStore.indexForPage(context, 99));
	}

	@Test
	public void positionsAreOrderedByParagraphThenElementThenChar() {
		// after(q) is true when q equals p or comes later. Paragraph decides first, so (1, 9, 9)
		// is still before (2, 5, 1).
		PagePosition p = new PagePosition(2, 5, 1);
		assertTrue(p.after(new PagePosition(2, 5, 1)));
		assertTrue(p.after(new PagePosition(3, 0, 0)));
		assertTrue(p.after(new PagePosition(2, 6, 0)));
		assertFalse(p.after(new PagePosition(2, 5, 0)));
		assertFalse(p.after(new PagePosition(1, 9, 9)));
	}
}
