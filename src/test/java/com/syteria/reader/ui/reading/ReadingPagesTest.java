/*
 * Opens the sample book and checks page turning by edge tap, swipe and volume keys, the centre tap
 * that shows the menu, and the seek bar with its way back. It also checks how font size, night
 * mode and the other reading options affect the shown page and the saved settings. Most checks
 * read the page index, the page text or the settings after settle.
 */
package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.qanzone.readercore.R;

import org.junit.Test;

/** Pages and page turning in ReadingController3, as the frame builds it. */
public class ReadingPagesTest extends ReadingTestBase {

	@Test
	public void tapOnTheRightEdgeShowsTheNextPage() throws Exception {
		open("clockgarden");
		String first = pageText();
		tap(width() - 10, height() / 2f);
		assertEquals(1, reading.getPageIndex());
		assertNotEquals(first, pageText());
		assertTrue(pageText(), pageText().contains("gearwheel gate"));
	}

	@Test
	public void leftSwipeShowsTheNextPage() throws Exception {
		open("clockgarden");
		// A drag from 80% to 20% of the width, towards the left, turns forward one page.
		swipe(width() * 0.8f, width() * 0.2f, height() / 2f);
		assertEquals(1, reading.getPageIndex());
		assertTrue(pageText(), pageText().contains("gearwheel gate"));
	}

	@Test
	public void volumeDownShowsTheNextPage() throws Exception {
		open("clockgarden");
		// Volume down turns forward and volume up turns back, so the index returns to 0.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, reading.getPageIndex());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, reading.getPageIndex());
	}

	@Test
	public void centreTapShowsTheMenu() throws Exception {
		open("clockgarden");
		View menu = activity.get().findViewById(R.id.reading__reading_menu_bottom_view__navigation);
		// Before the tap, the menu is either not built yet (null) or not shown.
		assertFalse(menu != null && menu.isShown());
		tap(width() / 2f, height() / 2f);
		menu = activity.get().findViewById(R.id.reading__reading_menu_bottom_view__navigation);
		assertTrue(menu.isShown());
		assertEquals(0, reading.getPageIndex());
	}

	@Test
	public void seekBarJumpsToALaterPageAndRollbackReturns() throws Exception {
		open("clockgarden");
		tap(width() / 2f, height() / 2f);
		SeekBar seek = activity.get().findViewById(R.id.reading__seek_page_view__seek_bar);
		assertTrue(seek.isShown());
		seek.setProgress(5);
		// setProgress alone does not end a drag, so the shadow's listener is sent
		// onStopTrackingTouch by hand, as a finger leaving the bar would, and only then does the
		// jump to page 5 follow.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		settle();
		com.syteria.reader.domain.book.BookRange r5 = reading.getDocument().rangeTo(5);
		assertEquals(5, reading.getPageIndex());
		// The page-back button returns to the page shown before the jump, page 0 here.
		activity.get().findViewById(R.id.reading__seek_page_view__page_back).performClick();
		settle();
		assertEquals(0, reading.getPageIndex());
		assertTrue(pageText(), pageText().contains("At the end of Lantern Lane"));
	}

	@Test
	public void largerFontGivesMorePagesAndIsKeptAfterReopening() throws Exception {
		open("clockgarden");
		long before = pageCount();
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_bottom_view__options).performClick();
		settle();
		activity.get().findViewById(R.id.reading__reading_options_view__zoom_in).performClick();
		settle();
		long after = pageCount();
		assertTrue(before + " -> " + after, after > before);

		// The old activity goes through pause, stop and destroy, and the field is cleared before
		// the book is opened again. The page count after reopening therefore tests what was kept
		// from the zoom step.
		activity.pause().stop().destroy();
		activity = null;
		open("clockgarden");
		assertEquals(after, pageCount());
	}

	@Test
	public void nightModeChangesThePageColours() throws Exception {
		open("clockgarden");
		// x = 4 lies at the page's left edge. brightness sums red, green and blue, from 0 to 765,
		// to compare day and night.
		int day = draw().getPixel(4, height() / 2);
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_bottom_view__night_mode).performClick();
		settle();
		assertTrue(reading.isNightMode());
		int night = draw().getPixel(4, height() / 2);
		assertNotEquals(Integer.toHexString(day) + " " + Integer.toHexString(night), day, night);
		assertTrue(Integer.toHexString(night), brightness(night) < brightness(day));
	}

	private static int brightness(int color) {
		return android.graphics.Color.red(color) + android.graphics.Color.green(color) + android.graphics.Color.blue(color);
	}

	/** The page count once the layout of the whole book has finished. */
	private long pageCount() throws Exception {
		// lastPage gives the last page index, so one more is the count; a last index of 11 gives
		// 12 pages.
		long count = lastPage() + 1;
		settle();
		return count;
	}

	@Test
	public void eachReadingOptionAppliesAndThePageStillShows() throws Exception {
		open("clockgarden");
		tap(width() / 2f, height() / 2f);
		activity.get().findViewById(R.id.reading__reading_menu_bottom_view__options).performClick();
		settle();
		int[] options = {
				R.id.reading__reading_options_view__typesetting_tight,
				R.id.reading__reading_options_view__typesetting_slide,
				R.id.reading__reading_options_view__typesetting_translation,
				R.id.reading__reading_options_view__slide_show_anim };
		// After each option the current page must be ready again, so no option leaves the page
		// unrendered.
		for (int id : options) {
			activity.get().findViewById(id).performClick();
			settle();
			assertTrue(((DocPageView) reading.getReadingHost().getCurrentPage()).isPageReady());
		}
		assertTrue(activity.get().findViewById(R.id.reading__reading_options_view__typesetting_tight).isSelected());
		assertEquals(LineSpacing.TIGHT, reading.getSettings().getLineSpacing());
		// a theme button of the theme bar
		com.syteria.reader.ui.general.ToolBarView themes = activity.get().findViewById(R.id.reading__reading_options_view__theme_bar);
		// getTool(1) is the theme bar's second button, expected to set THEME1.
		themes.getTool(1).performClick();
		settle();
		assertEquals(ThemeMode.THEME1, reading.getSettings().getTheme());
		// the brightness bar, moved by hand
		SeekBar brightness = activity.get().findViewById(R.id.reading__reading_options_view__seek_brightness);
		// The listener gets start, then a change with fromUser true, as from a real drag. The
		// window's brightness must then be set and lie below half.
		shadowOf(brightness).getOnSeekBarChangeListener().onStartTrackingTouch(brightness);
		brightness.setProgress(200);
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 200, true);
		settle();
		float window = activity.get().getWindow().getAttributes().screenBrightness;
		assertTrue(String.valueOf(window), window >= 0f && window < 0.5f);
		assertTrue(pageText().length() > 0);
		// a font picked from the fonts list is kept, and the list closes
		activity.get().findViewById(R.id.reading__reading_prefs_view__custom_fonts_setting).performClick();
		settle();
		java.io.File font = com.syteria.reader.ReaderEnvironment.getInstance().getSecondaryFontFile();
		// Tapping the font's row picks it. Its name no longer being found shows the list closed,
		// and the settings hold the font file's full path.
		tapView(findText(font.getName()));
		assertNull(findText(font.getName()));
		assertEquals(font.getAbsolutePath(), com.syteria.model.ReaderSettings.getInstance().getFontName());
	}
}
