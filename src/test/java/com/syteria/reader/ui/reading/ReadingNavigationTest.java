/*
 * Drives the reading page of an opened book through taps, drags and menu clicks, then checks the
 * page index, the shown page text, the book's annotations or the views that appear. Helpers open
 * the navigation drawer, count the rows of the drawer's visible list, pull the page down, run a
 * search in its overlay and scan the page for links. Two recursive walks over the view tree either
 * find a shown view of a type or collect every TextView. inTheBook reads the sample book's chapter
 * files from disk, so search counts are checked against the source text.
 */
package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qanzone.readercore.R;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** The TOC, bookmarks, selection and notes, search and links in ReadingController3. */
public class ReadingNavigationTest extends ReadingTestBase {

	/**
	 * A tap in the middle of the page opens the reading menu, and its navigation button then shows
	 * the drawer. settle lets the drawer finish appearing before the caller looks for entries.
	 */
	private void openNavigation() throws Exception {
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_bottom_view__navigation).performClick();
		settle();
	}

	@Test
	public void theTocJumpsToChapterTwo() throws Exception {
		open("clockgarden");
		openNavigation();
		android.widget.TextView entry = findText("Chapter 2");
		assertNotNull(entry);
		tapView(entry);
		assertTrue(pageText(), pageText().contains("Marigolds at Noon"));
		// Tapping the TOC entry leaves the first page, so the index rises above 0.
		assertTrue(reading.getPageIndex() > 0);
	}

	@Test
	public void aSlowDragToTheLeftClosesTheContents() throws Exception {
		open("clockgarden");
		openNavigation();
		android.view.View panel = activity.get().findViewById(R.id.reading__reading_view__navigation_frame);
		assertEquals(android.view.View.VISIBLE, panel.getVisibility());
		// 50 px in 8 moves: each move is less than the touch slop (8 px), the whole drag more
		swipe(width() - 60, width() - 110, height() / 2f);
		assertEquals(android.view.View.INVISIBLE, panel.getVisibility());
	}

	/** The items of the navigation drawer's list on the tab with this title. */
	private int listed(String tab) throws Exception {
		// The tab is picked by its title text. find then returns the first shown HatGridView,
		// taken to be that tab's list, and getItemCount counts its entries.
		tapView(findText(tab));
		com.syteria.core.ui.HatGridView grid = find(activity.get().getWindow().getDecorView(), com.syteria.core.ui.HatGridView.class);
		return grid.getAdapter().getItemCount();
	}

	/**
	 * Searches depth-first, parent before children, and the first match wins. A view counts only
	 * if isShown, so hidden parts of the drawer are skipped; null comes back when nothing shown
	 * matches.
	 */
	private static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aBookmarkAddedShowsInTheListAndIsRemovedAgain() throws Exception {
		open("clockgarden");
		// Turns to page 1, then the menu's bookmark button marks that page.
		tap(width() - 10, height() / 2f);
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_view__bookmark).performClick();
		settle();
		// Going back to page 0 makes the later jump from the list show up as a change of index.
		tap(10, height() / 2f);
		assertEquals(0, reading.getPageIndex());
		openNavigation();
		assertEquals(1, listed("书签"));
		tapView(activity.get().findViewById(R.id.reading__comment_item_view__sample));
		assertEquals(1, reading.getPageIndex());

		// Still on page 1, the same bookmark button now removes the mark, so the list is empty
		// afterwards.
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_view__bookmark).performClick();
		settle();
		openNavigation();
		assertEquals(0, listed("书签"));
	}

	@Test
	public void aPullDownAddsABookmarkAndASecondOneRemovesIt() throws Exception {
		open("clockgarden");
		// The first pull, on an unmarked page, shows one hint and adds a bookmark on release. The
		// second pull, on the now marked page, shows the other hint and removes it.
		assertEquals("松手添加书签", pullDown());
		assertEquals(1, reading.getBook().getAnnotations().length);
		assertEquals("松手删除书签", pullDown());
		assertEquals(0, reading.getBook().getAnnotations().length);
	}

	@Test
	public void aPulledDownBookmarkKeepsThePageItWasAddedOn() throws Exception {
		open("clockgarden");
		tap(width() - 10, height() / 2f);
		assertEquals(1, reading.getPageIndex());
		pullDown();
		// The new annotation's offset equals page index 1, the page shown when the pull began.
		assertEquals(1, reading.getBook().getAnnotations()[0].getOffset());
	}

	/** Drags the page down from the top to the bottom; answers the hint shown before the release. */
	private String pullDown() throws Exception {
		android.view.View view = readingView();
		float x = width() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// All events share the down time t, and the drag starts at 20% of the height.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, height() * 0.2f, 0));
		// Each of the sixteen moves steps y by 0.75/16 of the height: i = 8 gives 0.575 of the
		// height, and i = 16 gives 0.95, the point of the later ACTION_UP.
		for (int i = 1; i <= 16; i++) {
			wait(30);
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, height() * (0.2f + 0.75f * i / 16), 0));
		}
		// The hint is read while the finger is still down, before the release acts on the
		// bookmark.
		String hint = ((android.widget.TextView) view.findViewById(R.id.reading__reading_background_view__bookmark_hint)).getText().toString();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, height() * 0.95f, 0));
		settle();
		return hint;
	}

	/** Searches from the menu's search button; the results list once every batch is in. */
	private com.syteria.reader.ui.general.QzWebListView search(String word) throws Exception {
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_view__search).performClick();
		settle();
		// The search is an overlay: a window of its own over the reading page.
		android.app.Dialog overlay = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.EditText input = overlay.findViewById(R.id.reading__search_text_view__input);
		assertNotNull(input);
		input.setText(word);
		com.syteria.reader.ui.general.QzWebListView results = overlay.findViewById(R.id.reading__search_text_view__result_list);
		// Twenty settle rounds give the list time to request and receive further result batches
		// before its count is read.
		for (int i = 0; i < 20; i++) {
			settle();
		}
		return results;
	}

	private static int occurrences(String text, String word) {
		int n = 0;
		// Each search restarts one character after the last hit, so overlapping hits count: "aaa"
		// holds "aa" twice.
		for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) {
			n++;
		}
		return n;
	}

	/** How often a word is in the book's chapters (their XHTML bodies, tags left out). */
	private static int inTheBook(String word) throws Exception {
		int n = 0;
		for (String chapter : new String[] {"chapter1", "chapter2"}) {
			String xhtml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
					"stubs/stubserver/books/clockgarden/OEBPS/" + chapter + ".xhtml")), "UTF-8");
			// The (?s) flag lets .* cross line breaks, so the whole head and its title are
			// dropped. The second pattern strips every remaining tag, leaving only text to count.
			n += occurrences(xhtml.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", ""), word);
		}
		return n;
	}

	@Test
	public void searchFindsEveryPlaceOfAWordAndNoneOfAWordNotInTheBook() throws Exception {
		open("clockgarden");
		// more places than one batch of results holds (5): the list asks for the next batch
		com.syteria.reader.ui.general.QzWebListView results = search("garden");
		// With more than 5 places, a list that stopped after one batch would show fewer rows than
		// the book holds.
		assertTrue(inTheBook("garden") > 5);
		assertEquals(inTheBook("garden"), results.getAdapter().getItemCount());
		activity.get().onBackPressed();
		settle();

		results = search("clockmaker");
		assertEquals(3, inTheBook("clockmaker"));
		assertEquals(3, results.getAdapter().getItemCount());
		// each row holds the text around its hit, so the rows tell the places apart
		java.util.Set<String> rows = new java.util.HashSet<String>();
		// Only the snippet TextViews are kept, and a set of their texts with three members shows
		// the three rows differ.
		for (android.widget.TextView t : texts(results, new java.util.ArrayList<android.widget.TextView>())) {
			if (t.getId() == R.id.reading__search_result_item__snippet) {
				assertTrue(t.getText().toString(), t.getText().toString().contains("clockmaker") && t.length() > "clockmaker".length());
				rows.add(t.getText().toString());
			}
		}
		assertEquals(3, rows.size());
		// the last hit opens its page (chapter two)
		tapView(results.getChildAt(0) == null ? results : lastItem(results));
		assertTrue(pageText(), pageText().contains("clockmaker"));
		assertTrue(reading.getPageIndex() >= 7);
		activity.get().onBackPressed();
		settle();

		results = search("zebra");
		assertEquals(0, inTheBook("zebra"));
		assertEquals(0, results.getAdapter().getItemCount());
		assertNotNull(findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				activity.get().getString(R.string.reading__search_text_view__nosearch_result)));
	}

	/** Where in the centre third of the shown page (the menu's tap zone) a link of one of the types is, or null. */
	private android.graphics.Point linkOnThePage(int... types) {
		com.syteria.reader.domain.book.PageDrawable page = reading.getPageDrawable();
		// The scan steps 6 px from 3 px inside the centre third. With a width of 480, x runs 163,
		// 169 … 319, staying below 320, and the first point whose hit target has a listed type is
		// returned.
		for (int y = height() / 3 + 3; y < height() * 2 / 3; y += 6) {
			for (int x = width() / 3 + 3; x < width() * 2 / 3; x += 6) {
				com.syteria.reader.domain.book.ParagraphModel link = page.getHitTarget(new android.graphics.Point(x, y));
				if (link != null) {
					for (int type : types) {
						if (link.type == type) {
							return new android.graphics.Point(x, y);
						}
					}
				}
			}
		}
		return null;
	}

	@Test
	public void anInternalLinkJumpsToItsPlace() throws Exception {
		open("lighthouse");
		android.graphics.Point link = null;
		// Up to six right-edge taps turn pages until such a link lies in the centre third. The
		// assignment inside the condition stops the loop as soon as one is found.
		for (int i = 0; i < 6 && (link = linkOnThePage(17, 18)) == null; i++) {
			tap(width() - 10, height() / 2f);
		}
		assertNotNull("no internal link in chapter one", link);
		tap(link.x, link.y);
		assertTrue(pageText(), pageText().contains("琥珀钥匙"));
		assertTrue(reading.getCurrentPosition().getStart().toString(), reading.getCurrentPosition().getStart().toString().startsWith("1:"));
	}

	@Test
	public void anExternalLinkOpensInTheBrowser() throws Exception {
		open("lighthouse");
		android.graphics.Point link = null;
		for (int i = 0; i < 6 && (link = linkOnThePage(16)) == null; i++) {
			tap(width() - 10, height() / 2f);
		}
		assertNotNull("no external link in chapter one", link);
		tap(link.x, link.y);
		// the link's tap is its own: the menu of the centre third stays shut
		android.view.View menu = activity.get().findViewById(R.id.reading__reading_menu_bottom_view__navigation);
		assertTrue(menu == null || !menu.isShown());
		// The link is expected to load in a shown WebView, whose shadow records the last loaded
		// URL.
		android.webkit.WebView web = find(activity.get().getWindow().getDecorView(), android.webkit.WebView.class);
		assertNotNull(web);
		assertEquals("http://example.com/phosphorescence", shadowOf(web).getLastLoadedUrl());
	}

	/** The view of a results list's last row. */
	private static android.view.View lastItem(com.syteria.reader.ui.general.QzWebListView list) {
		// Walks the whole list in tree order and keeps the last snippet TextView, or null if the
		// list holds none.
		android.view.View last = null;
		for (android.widget.TextView t : texts(list, new java.util.ArrayList<android.widget.TextView>())) {
			if (t.getId() == R.id.reading__search_result_item__snippet) {
				last = t;
			}
		}
		return last;
	}

	/**
	 * Collects in pre-order into the given list, which is also returned. Subclasses of TextView,
	 * such as EditText, are collected too.
	 */
	private static java.util.List<android.widget.TextView> texts(android.view.View v, java.util.List<android.widget.TextView> into) {
		if (v instanceof android.widget.TextView) {
			into.add((android.widget.TextView) v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				texts(((android.view.ViewGroup) v).getChildAt(i), into);
			}
		}
		return into;
	}
}
