/*
 * Tests coloured note marks. "mark2" from the options menu saves the current selection as a note
 * with style "2", then clears the selection and hides the selection panel. Reopening the popup for
 * a saved note targets that note. A colour button then changes the style of the same stored note
 * instead of adding a new one. A note edited from the popup's list must show its new text there.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevio.ReaderBooks;
import com.velrevio.activity.LInksNoteEditActivity;

import java.util.List;

import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NoteMarksTest {
	@Test
	public void theMenusMarkSavesTheSelectionAsANoteAndTheColourLineChangesIt() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		RoboMenu menu = new RoboMenu(fbreader);
		// The menu is created and then prepared, as the framework does. Preparing runs again after
		// the selection so the item's enabled state is recomputed.
		fbreader.onCreateOptionsMenu(menu);
		fbreader.onPrepareOptionsMenu(menu);
		// With no selection, "mark2" is expected to be disabled.
		assertFalse(menu.findMenuItem("mark2").isEnabled());
		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 5, 0));
		app.runAction("popup");
		fbreader.onPrepareOptionsMenu(menu);
		assertTrue(fbreader.onOptionsItemSelected(menu.findMenuItem("mark2")));
		assertFalse(fbreader.findViewById(R.id.selection_panel).isShown());
		List<Bookmark> notes = LibraryAccess.getInstance().notes("0");
		assertEquals(1, notes.size());
		assertEquals("2", notes.get(0).Style);
		// Positions 0 to 5 of paragraph 3 give the five characters saved as the note's text.
		assertEquals("青石岭是一", notes.get(0).getOriginalText());
		assertNull(app.getTextView().getSelection());

		app.runAction("popup", notes.get(0));
		assertEquals(notes.get(0).getMyId(), app.getTextView().getSelectedNoteId());
		View panel = fbreader.findViewById(R.id.selection_panel);
		// btn_heigh_3 is expected to set style "13" on the existing note, keeping the count at 1,
		// and to close the panel.
		panel.findViewById(R.id.btn_heigh_3).performClick();
		notes = LibraryAccess.getInstance().notes("0");
		assertEquals(1, notes.size());
		assertEquals("13", notes.get(0).Style);
		assertFalse(panel.isShown());
	}

	@Test
	public void aNoteEditedFromItsListIsListedWithItsNewText() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		Note note = new Note("0", "0", new TextPosition(3, 0, 0), 3, 5, "青石岭是一", "11");
		note.setText("旧的笔记");
		// A note is saved directly, so the popup for it lists one row with the old text.
		note.save();
		app.runAction("popup", note);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = fbreader.findViewById(R.id.note_list_view);
		// The row click starts LInksNoteEditActivity. Its intent is reused below to return a
		// result.
		list.getChildAt(0).performClick();
		Intent edit = shadowOf(fbreader).getNextStartedActivity();
		LInksNoteEditActivity editor = Robolectric.buildActivity(LInksNoteEditActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.et_content)).setText("新的笔记");
		editor.findViewById(R.id.img_dl).performClick();
		// Even a cancelled result with no data must refresh the row to the edited text. Idling
		// lets the refresh run before the check.
		shadowOf(fbreader).receiveResult(edit, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新的笔记", ((TextView) list.getChildAt(0).findViewById(R.id.notetext)).getText().toString());
	}
}
