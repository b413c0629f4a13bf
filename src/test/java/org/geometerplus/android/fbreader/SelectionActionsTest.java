/*
 * Tests the actions run on a text selection: share, screenshot, dictionary and translation. Each
 * test first calls openAndSelectQingshiling, which opens the book and selects the first three
 * characters of paragraph 3, "青石岭". Intents are read from the reader activity's shadow. The static
 * LinksContext.shareHandler is replaced in one test and reset afterwards.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velrevio.LinksContext;
import com.velrevio.ReaderBooks;

import java.io.File;
import java.time.Duration;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectionActionsTest {
	/**
	 * Set by openAndSelectQingshiling; each test must call it before using these fields.
	 */
	private FBReader fbreader;
	private FBReaderApp app;

	private void openAndSelectQingshiling() throws Exception {
		fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		app = (FBReaderApp) ZLApplication.Instance();
		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 3, 0));
	}

	@Test
	public void shareSendsTheSelectionAndScreenshotShowsTheCropView() throws Exception {
		openAndSelectQingshiling();
		app.runAction("selectionShare");
		Intent chooser = shadowOf(fbreader).getNextStartedActivity();
		// Share wraps an ACTION_SEND in a chooser. Its subject quotes the title given when opening
		// the book.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("青石岭", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("摘自《山谷来信》", send.getStringExtra(Intent.EXTRA_SUBJECT));

		fbreader.controlView.setVisibility(View.VISIBLE);
		app.runAction("screenshot");
		// "screenshot" hides the control view at once. The crop view is expected only after 200 ms
		// of looper time.
		assertEquals(View.GONE, fbreader.controlView.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, fbreader.findViewById(R.id.cropImageView).getVisibility());
	}

	@Test
	public void shareHandlerGetsNoImagePathWhenTheScreenshotCannotBeWritten() throws Exception {
		openAndSelectQingshiling();
		final String[] shared = new String[2];
		// A custom handler receives the image path and the text in place of the chooser. It is
		// reset to null in the finally block because the field is static.
		LinksContext.shareHandler = new LinksContext.ShareHandler() {
			@Override
			public void share(Activity activity, String imagePath, String text) {
				shared[0] = imagePath;
				shared[1] = text;
			}
		};
		try {
			app.runAction("selectionShare");
			// The first share must write a real image file.
			assertTrue(new File(shared[0]).isFile());
			// External storage is moved to a path that nothing creates, so the next screenshot
			// cannot be written. The handler must then get an empty path but still the selected
			// text.
			ShadowEnvironment.setExternalStorageDirectory(new File(shared[0] + ".gone").toPath());
			app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 3, 0));
			app.runAction("selectionShare");
			assertEquals("", shared[0]);
			assertEquals("青石岭", shared[1]);
		} finally {
			LinksContext.shareHandler = null;
		}
	}

	@Test
	public void dictionaryAndTranslationGetTheSelectedText() throws Exception {
		openAndSelectQingshiling();
		app.runAction("dictionary");
		Intent dictionary = shadowOf(fbreader).getNextStartedActivity();
		assertEquals(Intent.ACTION_PROCESS_TEXT, dictionary.getAction());
		assertEquals("青石岭", dictionary.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
		// The dictionary action must clear the selection, so the translation check selects the
		// same text again.
		assertNull(app.getTextView().getSelection());

		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 3, 0));
		app.runAction("selectionTranslate");
		Intent translation = shadowOf(fbreader).getNextStartedActivity();
		assertEquals(Intent.ACTION_TRANSLATE, translation.getAction());
		assertEquals("青石岭", translation.getStringExtra(Intent.EXTRA_TEXT));
	}
}
