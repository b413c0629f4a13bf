package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qanzone.readercore.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 6: the rules the paging rests on — the first and the last page, a jump past the end. Issue 17:
 * a laid-out book's threads wait, and end when the book is closed.
 */
public class ReadingPagingRulesTest extends ReadingTestBase {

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

	/** The opener and worker threads of the books opened since the given ones. */
	private static List<Thread> bookThreads(List<Thread> before) {
		List<Thread> threads = new ArrayList<>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (!before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("PagedBook")) {
				threads.add(e.getKey());
			}
		}
		return threads;
	}

	@Test
	public void aLaidOutBookWaitsAndItsThreadsEndWhenClosed() throws Exception {
		List<Thread> before = bookThreads(new ArrayList<Thread>());
		open("clockgarden");
		lastPage();
		settle();
		List<Thread> threads = bookThreads(before);
		assertEquals(2, threads.size());
		// nothing asked of the book: its threads sleep (a spinning one burns a second's CPU time)
		ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
		long[] start = new long[2];
		for (int i = 0; i < 2; i++) {
			start[i] = cpu.getThreadCpuTime(threads.get(i).getId());
		}
		Thread.sleep(1000);
		for (int i = 0; i < 2; i++) {
			long used = cpu.getThreadCpuTime(threads.get(i).getId()) - start[i];
			assertTrue(threads.get(i) + " used " + used / 1000000 + " ms", used < 100000000L);
		}
		close();
		for (Thread t : threads) {
			t.join(60000);
			assertFalse(t + " still runs", t.isAlive());
		}
	}
}
