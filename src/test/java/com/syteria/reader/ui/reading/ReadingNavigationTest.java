package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qanzone.readercore.R;

import org.junit.Test;

/** Issue 7: the TOC, bookmarks, selection and notes, search and links in ReadingController3. */
public class ReadingNavigationTest extends ReadingTestBase {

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
		assertTrue(reading.getPageIndex() > 0);
	}

	/** The items of the navigation drawer's list on the tab with this title. */
	private int listed(String tab) throws Exception {
		tapView(findText(tab));
		com.syteria.core.ui.HatGridView grid = find(activity.get().getWindow().getDecorView(), com.syteria.core.ui.HatGridView.class);
		return grid.getAdapter().getItemCount();
	}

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
		tap(width() - 10, height() / 2f);
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_view__bookmark).performClick();
		settle();
		openNavigation();
		assertEquals(1, listed("书签"));
		activity.get().onBackPressed();
		settle();

		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_view__bookmark).performClick();
		settle();
		openNavigation();
		assertEquals(0, listed("书签"));
	}
}
