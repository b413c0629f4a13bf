/*
 * Opens a text book through ReaderBooks and selects the first five characters of paragraph 3 with
 * TextPosition. It then drives the note writer and editor activities. Their results are passed
 * back to FBReader by hand with receiveResult, and notes are checked through
 * LibraryAccess.notes("0"). The 300-character limit is checked by setting 301 characters and
 * reading the field's length.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevio.activity.LInksNoteActivity;
import com.velrevio.activity.LInksNoteEditActivity;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkNoteTest {
	private static String repeat(char c, int n) {
		// new char[n] is all '\0', and replacing that with c gives n copies; repeat('a', 3) is
		// "aaa".
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void noteOfAtMost300CharactersIsWrittenOnTheSelectionAndEdited() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// Offsets 0 to 5 in paragraph 3 select the five characters that the writer shows below.
		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 5, 0));
		app.runAction("popup");
		fbreader.findViewById(R.id.btn_select_share).performClick();
		ShadowActivity.IntentForResult started = shadowOf(fbreader).getNextStartedActivityForResult();
		// The share button starts the writer for a result with request code 4.
		assertEquals(4, started.requestCode);

		Activity writer = Robolectric.buildActivity(LInksNoteActivity.class, started.intent).setup().get();
		assertEquals("青石岭是一", ((TextView) writer.findViewById(R.id.note_text)).getText().toString());
		// The counter reads 0 out of 300 before anything is typed.
		assertEquals("0/300", ((TextView) writer.findViewById(R.id.tv_length)).getText().toString());
		EditText content = (EditText) writer.findViewById(R.id.et_content);
		content.setText(repeat('山', 301));
		// The field keeps only 300 of the 301 characters set.
		assertEquals(300, content.length());
		((LInksNoteActivity) writer).menuClick(writer.findViewById(R.id.img_dl));
		assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
		// The writer's result is delivered to FBReader by hand, which stores the note on the
		// selection.
		shadowOf(fbreader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(writer).getResultIntent());
		Bookmark note = LibraryAccess.getInstance().notes("0").get(0);
		assertEquals(repeat('山', 300), note.getText());

		// The popup action with the note opens the note list, and clicking its first row starts
		// the editor.
		app.runAction("popup", note);
		ListView notes = (ListView) fbreader.findViewById(R.id.note_list_view);
		notes.getAdapter().getView(0, null, notes).performClick();
		Intent edit = shadowOf(fbreader).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(LInksNoteEditActivity.class, edit).setup().get();
		EditText edited = (EditText) editor.findViewById(R.id.et_content);
		edited.setText(repeat('禾', 301));
		assertEquals(300, edited.length());
		edited.setText("阿禾的回信");
		((LInksNoteEditActivity) editor).menuClick(editor.findViewById(R.id.img_dl));
		assertEquals("阿禾的回信", LibraryAccess.getInstance().getBookmark(note.getMyId()).getText());
		// The edit changes the stored note under its id without adding a second note.
		assertEquals(1, LibraryAccess.getInstance().notes("0").size());
	}

	@Test
	public void newNoteTypedInTheEditorIsStoredOnTheSelection() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 5, 0));
		// Starts the editor directly with the selected text and the same request code 4 as the
		// share path, skipping the popup.
		fbreader.startActivityForResult(new Intent(fbreader, LInksNoteEditActivity.class).putExtra("text", "青石岭是一"), 4);
		ShadowActivity.IntentForResult started = shadowOf(fbreader).getNextStartedActivityForResult();
		LInksNoteEditActivity editor = Robolectric.buildActivity(LInksNoteEditActivity.class, started.intent).setup().get();
		((EditText) editor.findViewById(R.id.et_content)).setText("阿禾的回信");
		editor.menuClick(editor.findViewById(R.id.img_dl));
		// Forwards whatever result code and intent the editor set.
		shadowOf(fbreader).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("阿禾的回信", LibraryAccess.getInstance().notes("0").get(0).getText());
	}
}
