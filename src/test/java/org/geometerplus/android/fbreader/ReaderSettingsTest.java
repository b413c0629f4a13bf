/*
 * Tests reader display settings. The night preset and the preset button change the page colour,
 * sampled from a drawn bitmap. The "preferences" action opens PreferenceActivity for a result. The
 * brightness slider sets the window brightness and must keep its value when the book is reopened.
 * The selection panel opened by "popup" must be closed by "hidePanel".
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import com.velrevio.ReaderBooks;
import com.velrevio.ReaderLauncher;

import org.geometerplus.android.fbreader.preferences.PreferenceActivity;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
	/**
	 * Draws the whole page view into a bitmap and samples pixel (1, 1), near the corner, as the
	 * background colour.
	 */
	private static int pageColour(View page) {
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		return bitmap.getPixel(1, 1);
	}

	@Test
	public void nightPresetDarkensThePageAndDayBringsItBack() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		View page = fbreader.findViewById(R.id.fb_widget);
		int day = pageColour(page);
		assertTrue(app.runAction("night"));
		int night = pageColour(page);
		assertTrue(night != day);
		// A second "night" returns false because the preset is already on. The preset button then
		// brings back the exact day colour.
		assertFalse(app.runAction("night"));
		fbreader.findViewById(R.id.fb_btn_preset).performClick();
		assertEquals(day, pageColour(page));
	}

	@Test
	public void preferencesBrightnessKeptOnReopeningAndPanels() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		app.runAction("preferences");
		ShadowActivity.IntentForResult preferences = shadowOf(fbreader).getNextStartedActivityForResult();
		assertEquals(PreferenceActivity.class.getName(), preferences.intent.getComponent().getClassName());
		// PreferenceActivity is started for a result with request code 1.
		assertEquals(1, preferences.requestCode);

		app.runAction("toggle");
		assertEquals(View.VISIBLE, fbreader.controlView.getVisibility());
		final float[] told = new float[1];
		ReaderLauncher.brightnessListener = brightness -> told[0] = brightness;
		SeekBar brightness = (SeekBar) fbreader.findViewById(R.id.fb_brightness);
		// Progress 51 gives 51 / 255 = 0.2 window brightness, and the same value is passed to the
		// static listener.
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 51, true);
		assertEquals(0.2f, fbreader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0.2f, told[0], 0.001f);
		// The static listener is cleared so it does not outlive this test.
		ReaderLauncher.brightnessListener = null;

		app.getTextView().select(new TextPosition(3, 0, 0), new TextPosition(3, 3, 0));
		app.runAction("popup");
		assertTrue(fbreader.findViewById(R.id.selection_panel).isShown());
		app.runAction("hidePanel");
		assertFalse(fbreader.findViewById(R.id.selection_panel).isShown());

		FBReader reopened = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		// A new reader must read back progress 51 and apply 0.2 to its own window, so the value is
		// kept beyond the first activity.
		assertEquals(51, ((SeekBar) reopened.findViewById(R.id.fb_brightness)).getProgress());
		assertEquals(0.2f, reopened.getWindow().getAttributes().screenBrightness, 0.001f);
	}
}
