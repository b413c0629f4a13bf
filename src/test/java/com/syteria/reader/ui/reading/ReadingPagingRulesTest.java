package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qanzone.readercore.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the rules the paging rests on — the first and the last page, a jump past the end. */
public class ReadingPagingRulesTest extends ReadingTestBase {

	private long lastPage() throws Exception {
		for (int i = 0; i < 100 && reading.getDocument().getLastTaskStatus() != 2; i++) {
			pump(2);
			wait(100);
		}
		return reading.getDocument().getPageCount() - 1;
	}

	@Test
	public void theFirstPageHasNoPageBeforeIt() throws Exception {
		open("clockgarden");
		tap(10, height() / 2f);
		assertEquals(0, reading.getPageIndex());
		assertTrue(pageText().contains("At the end of Lantern Lane"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reading__shared__reach_first_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLastPageHasNoPageAfterIt() throws Exception {
		open("clockgarden");
		long last = lastPage();
		reading.jumpToOffset(last);
		settle();
		assertEquals(last, reading.getPageIndex());
		tap(width() - 10, height() / 2f);
		assertEquals(last, reading.getPageIndex());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reading__shared__reach_last_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aJumpPastTheEndShowsTheLastPage() throws Exception {
		open("clockgarden");
		long last = lastPage();
		reading.jumpToOffset(last + 10);
		settle();
		assertEquals(last, reading.getPageIndex());
		assertTrue(pageText().length() > 0);
	}

	@Test
	public void pagesKeepRenderingPageAfterPage() throws Exception {
		open("clockgarden");
		long last = lastPage();
		for (int i = 1; i <= Math.min(last, 10); i++) {
			tap(width() - 10, height() / 2f);
			assertEquals(i, reading.getPageIndex());
			assertTrue("page " + i, ((DocPageView) reading.getReadingHost().getCurrentPage()).isPageReady());
		}
		reading.jumpToOffset(2);
		settle();
		assertEquals(2, reading.getPageIndex());
		assertTrue(((DocPageView) reading.getReadingHost().getCurrentPage()).isPageReady());
	}
}
