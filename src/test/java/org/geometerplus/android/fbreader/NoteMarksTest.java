package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velrevio.ReaderBooks;

import java.util.List;

import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NoteMarksTest {
	@Test
	public void theMenusMarkSavesTheSelectionAsANoteAndTheColourLineChangesIt() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		RoboMenu menu = new RoboMenu(fbreader);
		fbreader.onCreateOptionsMenu(menu);
		fbreader.onPrepareOptionsMenu(menu);
		assertFalse(menu.findMenuItem("mark2").isEnabled());
		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 5, 0));
		app.runAction("popup");
		fbreader.onPrepareOptionsMenu(menu);
		assertTrue(fbreader.onOptionsItemSelected(menu.findMenuItem("mark2")));
		assertFalse(fbreader.findViewById(R.id.selection_panel).isShown());
		List<Bookmark> notes = LibraryAccess.getInstance().notes("0");
		assertEquals(1, notes.size());
		assertEquals("2", notes.get(0).Style);
		assertEquals("青石岭是一", notes.get(0).getOriginalText());
		assertNull(app.getTextView().getSelection());

		app.runAction("popup", notes.get(0));
		assertEquals(notes.get(0).getMyId(), app.getTextView().getSelectedNoteId());
		View panel = fbreader.findViewById(R.id.selection_panel);
		panel.findViewById(R.id.btn_heigh_3).performClick();
		notes = LibraryAccess.getInstance().notes("0");
		assertEquals(1, notes.size());
		assertEquals("13", notes.get(0).Style);
		assertFalse(panel.isShown());
	}
}
