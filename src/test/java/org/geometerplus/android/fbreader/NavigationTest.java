/*
 * Tests three ways of moving through a book: the slider panel opened by "navigate", the contents
 * activity opened by "toc", and "toggleText", which steps back through earlier jumps until the
 * reader finishes.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrevio.ReaderBooks;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Test
	public void sliderGoesToAPageCancelReturnsTocGoesToAChapterAndJumpBackReturns() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		app.runAction("navigate");
		SeekBar slider = (SeekBar) fbreader.findViewById(R.id.navigation_slider);
		assertTrue(fbreader.findViewById(R.id.navigation_panel).isShown());
		// Slider progress counts from 0, so progress 2 shows page 3. The label then reads
		// "3/total" followed by the chapter title.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 2, true);
		assertEquals(3, app.getTextView().pagePosition().current);
		String text = ((TextView) fbreader.findViewById(R.id.navigation_text)).getText().toString();
		assertTrue(text, text.startsWith("3/" + app.getTextView().pagePosition().total + "  第"));
		fbreader.findViewById(R.id.navigation_cancel).performClick();
		// Cancel must return to page 1, where navigation began.
		assertEquals(1, app.getTextView().pagePosition().current);

		app.runAction("navigate");
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 3, true);
		// OK keeps page 4 (progress 3) before the contents jump to chapter three.
		fbreader.findViewById(R.id.navigation_ok).performClick();
		app.runAction("toc");
		Intent toc = shadowOf(fbreader).getNextStartedActivity();
		TOCActivity contents = Robolectric.buildActivity(TOCActivity.class, toc).setup().get();
		shadowOf(contents.getListView()).performItemClick(2);
		assertEquals("第三章 春天的包裹", app.getCurrentChapter().getText());

		app.runAction("toggleText");
		// Each "toggleText" must undo one jump: first back to page 4, then to page 1, and a third
		// one finishes the activity.
		assertEquals(4, app.getTextView().pagePosition().current);
		app.runAction("toggleText");
		assertEquals(1, app.getTextView().pagePosition().current);
		app.runAction("toggleText");
		assertTrue(fbreader.isFinishing());
	}
}
