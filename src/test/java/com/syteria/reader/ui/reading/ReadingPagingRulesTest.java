package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.epub.PositionCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the paging rests on — the first and the last page, a jump past the end; a book's threads wait before its view has a size and once it is laid out, and end when the book is closed.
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

	/** Nothing asked of the book: its two threads sleep (a spinning one burns a second's CPU time). */
	private static void assertAsleep(List<Thread> threads) throws Exception {
		assertEquals(2, threads.size());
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
	}

	@Test
	public void aBookNotYetShownWaitsForItsPageSize() throws Exception {
		List<Thread> before = bookThreads(new ArrayList<Thread>());
		Book book = BookshelfManager.getInstance().importBook(bookFile("clockgarden").getPath());
		// opened as the reading page opens it, before its view is laid out: the first layout has no page box
		BookshelfManager.getInstance().openBook(book, (PositionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PositionCallback.class}, (proxy, method, args) -> null));
		for (long end = System.currentTimeMillis() + 60000; bookThreads(before).size() < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertAsleep(bookThreads(before));
		BookshelfManager.getInstance().closeBook(book);
	}

	@Test
	public void aLaidOutBookWaitsAndItsThreadsEndWhenClosed() throws Exception {
		List<Thread> before = bookThreads(new ArrayList<Thread>());
		open("clockgarden");
		lastPage();
		settle();
		List<Thread> threads = bookThreads(before);
		assertAsleep(threads);
		close();
		for (Thread t : threads) {
			t.join(60000);
			assertFalse(t + " still runs", t.isAlive());
		}
	}
}
