/*
 * Checks the reader's text search from two entry points: running the "search" action on a selected
 * word, and building TextSearchActivity straight from an intent whose "text" extra names the word.
 * Both tests open the same TXT book through ReaderBooks before reading the shared FBReaderApp from
 * ZLApplication.Instance(), so the book must be opened first.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {
	@Test
	public void searchForTheSelectedWordListsItsPlacesAndGoesToOne() throws Exception {
		ReaderBooks.open("valley-letters.txt", "山谷来信");
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// "林舟" in the second paragraph of chapter two
		int paragraph = 10;
		// The end position is two steps after the start because the searched word has two
		// characters.
		int at = app.bookModel.getTextModel().getParagraph(paragraph).indexOf("林舟");
		app.getTextView().select(new TextPosition(paragraph, at, 0), new TextPosition(paragraph, at + 2, 0));
		app.runAction("search");
		// The search action's intent is read from the application's shadow, not from the reader
		// activity's.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("林舟", started.getStringExtra("text"));

		TextSearchActivity search = Robolectric.buildActivity(TextSearchActivity.class, started).setup().get();
		ListView results = (ListView) search.findViewById(R.id.fb_search_results);
		assertTrue(results.getAdapter().getCount() > 1);
		// Each result row is expected to begin with its chapter title and a colon, and the first
		// match lies in chapter two.
		assertTrue(results.getAdapter().getItem(0).toString().startsWith("第二章 回信："));
		// Clicking a result is expected to move the reader to that chapter, select the word there
		// and finish the search activity.
		results.performItemClick(null, 0, 0);
		assertEquals("第二章 回信", app.getCurrentChapter().getText());
		assertEquals("林舟", app.getTextView().getSelectedText());
		assertTrue(search.isFinishing());
	}

	@Test
	public void placeChosenAfterTheBoxWasEditedSelectsTheSearchedText() throws Exception {
		ReaderBooks.open("valley-letters.txt", "山谷来信");
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextSearchActivity.class).putExtra("text", "林舟");
		TextSearchActivity search = Robolectric.buildActivity(TextSearchActivity.class, intent).setup().get();
		((EditText) search.findViewById(R.id.fb_search_text)).setText("林舟的信");
		((ListView) search.findViewById(R.id.fb_search_results)).performItemClick(null, 0, 0);
		// The box was changed to a longer string before the click, yet the selection is expected
		// to be the word the results were built for.
		assertEquals("林舟", app.getTextView().getSelectedText());
	}
}
