/*
 * Opens the "clockgarden" book in each test and drives the reading page with simulated touches: a
 * long press selects a word, then a selection-bar button, found by its label text, is tapped. The
 * results are checked in the book's annotations, the clipboard or the latest dialog. notes() keeps
 * only the HighlightComment annotations, so highlights are counted apart from other annotations
 * such as the bookmark in the reopen test. Touch points are fractions of the reading view's size,
 * so they follow the configured screen.
 */
package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.HighlightComment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Text selection, highlights, notes and copy in ReadingController3. */
public class ReadingSelectionTest extends ReadingTestBase {

	/** A point on the first line of the first paragraph ("At the end of Lantern Lane,"). */
	private float wordX() {
		// 30% of the view's width; for a view 360 px wide this is x = 108.
		return width() * 0.3f;
	}

	private float wordY() {
		// 31% of the height, just below the 26% point that the no-text test uses as the gap under
		// the heading.
		return height() * 0.31f;
	}

	private HighlightComment[] notes() {
		// Keeps the order that getAnnotations returns, which the tests rely on when they index
		// notes()[0] and notes()[1].
		java.util.ArrayList<HighlightComment> list = new java.util.ArrayList<>();
		for (Annotation a : reading.getBook().getAnnotations()) {
			if (a instanceof HighlightComment) {
				list.add((HighlightComment) a);
			}
		}
		// Gives an empty array when there are no highlights, so length checks work before anything
		// is marked.
		return list.toArray(new HighlightComment[0]);
	}

	@Test
	public void copyPutsTheSelectedTextOnTheClipboard() throws Exception {
		open("clockgarden");
		longPress(wordX(), wordY());
		// Checked before the button lookup, so a missed long press fails here and not as a null
		// view in tapView.
		assertTrue(reading.hasSelection());
		tapView(findText(activity.get().getString(R.string.reading__selection_bar_view__copy)));
		ClipboardManager clipboard = (ClipboardManager) activity.get().getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clipboard.getText().toString();
		// The copied text is trimmed before both checks. It must be non-blank and must appear in
		// the shown page's text, so the copy came from the selection on this page.
		assertTrue(copied, copied.trim().length() > 0);
		assertTrue(copied, pageText().contains(copied.trim()));
	}

	/** Underlines a word (划线), taps it to open the highlight's menu and presses the button with that label. */
	private void pressInAHighlightsMenu(int label) throws Exception {
		// The menu's button is searched for only inside the latest dialog's decor view, not the
		// activity window. It is clicked directly and not by a touch event.
		open("clockgarden");
		longPress(wordX(), wordY());
		tapView(findText(activity.get().getString(R.string.reading__selection_bar_view__excerpt)));
		tap(wordX(), wordY());
		Dialog menu = ShadowDialog.getLatestDialog();
		findText(menu.getWindow().getDecorView(), activity.get().getString(label)).performClick();
		settle();
	}

	@Test
	public void copyInAHighlightsMenuPutsItsTextOnTheClipboardAndKeepsIt() throws Exception {
		pressInAHighlightsMenu(R.string.reading__selection_bar_view__copy);
		ClipboardManager clipboard = (ClipboardManager) activity.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying from the menu must match the highlight's stored content and must leave exactly
		// one highlight, neither removed nor duplicated.
		assertEquals(notes()[0].getContent(), String.valueOf(clipboard.getText()));
		assertEquals(1, notes().length);
	}

	@Test
	public void searchInAHighlightsMenuSearchesTheBookForItsText() throws Exception {
		pressInAHighlightsMenu(R.string.reading__selection_bar_view__search);
		// The search dialog is the latest one, and its input is prefilled with the highlight's
		// content.
		EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.reading__search_text_view__input);
		assertNotNull(input);
		assertEquals(notes()[0].getContent(), input.getText().toString());
	}

	@Test
	public void aLongPressOnNoTextShowsNoSelectionBar() throws Exception {
		open("clockgarden");
		// Between the heading and the first paragraph.
		longPress(wordX(), height() * 0.26f);
		// With nothing selected no copy label is shown, so findText returns null.
		assertNull(findText(activity.get().getString(R.string.reading__selection_bar_view__copy)));
	}

	@Test
	public void aSelectedWordIsHighlightedGetsANoteAndTheNoteIsEditedAndDeletedFromTheList() throws Exception {
		open("clockgarden");
		longPress(wordX(), wordY());
		tapView(findText(activity.get().getString(R.string.reading__selection_bar_view__excerpt)));
		assertEquals(1, notes().length);
		// The excerpt button makes a highlight whose note text is empty.
		assertEquals("", notes()[0].getNoteText());

		// 12% of the height lower lands on a different line, so the commented highlight is a
		// second annotation.
		longPress(wordX(), wordY() + height() * 0.12f);
		tapView(findText(activity.get().getString(R.string.reading__selection_bar_view__comment)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		((EditText) dialog.findViewById(R.id.reading__addnotedlg_view__note)).setText("ticking like a clock");
		dialog.findViewById(R.id.reading__addnotedlg_view__save).performClick();
		settle();
		// The saved note adds a second highlight instead of changing the first.
		assertEquals(2, notes().length);

		// The list: a long press on the note offers edit and delete.
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_bottom_view__navigation).performClick();
		settle();
		tapView(findText("笔记"));
		android.widget.TextView listed = findText("ticking like a clock");
		assertNotNull(listed);

		longPressView(listed);
		// In the long-press menu, item 0 opens the note editor here and item 1 deletes the note
		// below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.reading__addnotedlg_view__note)).setText("ticking like a town clock");
		dialog.findViewById(R.id.reading__addnotedlg_view__save).performClick();
		settle();
		// Index 1 is the commented highlight because it was added second.
		assertEquals("ticking like a town clock", notes()[1].getNoteText());
		listed = findText("ticking like a town clock");
		assertNotNull(listed);

		longPressView(listed);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals(1, notes().length);
		// The prefix "ticking like a" matches both versions of the note, so null means neither is
		// still listed.
		assertEquals(null, findText("ticking like a"));
	}

	@Test
	public void highlightsAndBookmarksAreKeptAfterReopening() throws Exception {
		open("clockgarden");
		longPress(wordX(), wordY());
		tapView(findText(activity.get().getString(R.string.reading__selection_bar_view__excerpt)));
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_view__bookmark).performClick();
		settle();
		// One highlight plus one bookmark gives two annotations.
		assertEquals(2, reading.getBook().getAnnotations().length);

		activity.pause().stop().destroy();
		// Cleared so that tearDown does not destroy this already destroyed controller again if the
		// reopen fails before reassigning it.
		activity = null;
		open("clockgarden");
		assertEquals(1, notes().length);
		// The same counts after a fresh open show that both annotations were stored with the book.
		assertEquals(2, reading.getBook().getAnnotations().length);
	}
}
