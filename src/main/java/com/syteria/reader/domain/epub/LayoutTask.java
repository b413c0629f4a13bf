package com.syteria.reader.domain.epub;

import android.os.Handler;
import android.os.Looper;

import com.syteria.kernel.epublib.QzeBook;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.LoadTask;
import com.syteria.reader.domain.book.PageMetrics;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * One typesetting of a book with one set of layout settings: the page offsets of each chapter
 * (filled by PagedBook's opener thread), the queue of ranges waiting to be located (answered by
 * its worker thread), and the page count once every chapter is laid out (the LoadTask id). Pages
 * hold it while they show (acquire/release); a task that nothing holds any more is retired when a
 * newer one is waiting.
 */
public abstract class LayoutTask extends LoadTask {

	public enum ChapterState {
		NOT_TYPESETTED, TYPESETTING, TYPESETTED
	}

	/** Still in PagedBook's queue; ranges can be located with it. */
	public boolean attached = true;
	/** The end marker cancel() appends. */
	public boolean terminal;
	/** Per chapter, where each page starts (paragraph << 32 | atom); null while not laid out. */
	public long[][] pageOffsets = new long[0][];
	public ChapterState[] states = new ChapterState[0];
	public final LinkedList<Request> requests = new LinkedList<Request>();

	private final StuffingsBook settings;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public LayoutTask(StuffingsBook settings, Semaphore semaphore) {
		super(settings, semaphore);
		this.settings = settings;
		// Only the opener makes a task active: its offsets then belong to the layout the engine has.
		active = false;
	}

	public abstract QzeBook getBook();

	public StuffingsBook getBookSettings() {
		return settings;
	}

	/** 0 before the opener serves it, 1 while it lays out, 2 once the page count is known. */
	public int getStatus() {
		return !active ? 0 : getId() < 0 ? 1 : 2;
	}

	/** Negative while the total page count is unknown: spreads then start at the page asked for. */
	public int getDirection() {
		return getId() < 0 ? -1 : 1;
	}

	/** Wakes the opener so it looks at its queue again. */
	public void flush() {
		semaphore.release();
	}

	// ---- requests

	/** Queues a range to be located; the listener hears the outcome on the worker thread. */
	public synchronized PageTarget addRequest(BookRange range, PageTargetListener listener) {
		PositionRange positionRange = range instanceof ChapterSpan ? ((ChapterSpan) range).getTrailing()
				: (PositionRange) range;
		Request request = new Request(positionRange, listener);
		requests.add(request);
		semaphore.release();
		return request.target;
	}

	/** The oldest request that still waits to be located. */
	public synchronized Request nextRequest() {
		for (Request request : requests)
			if (!request.target.isLocated() && !request.target.isCancelled())
				return request;
		return null;
	}

	/** The page stopped waiting for its layout; the worker drops its request. */
	public synchronized void cancelLayout(PageTargetListener page) {
		for (Iterator<Request> it = requests.iterator(); it.hasNext();) {
			Request request = it.next();
			if (request.listener == page)
				request.target.cancel();
		}
		semaphore.release();
	}

	/**
	 * Locates the span's first page, splits the span into its two pages and then tells the callback
	 * on the main thread. The returned action reports a cancelled load.
	 */
	public TocAction loadAsync(final ChapterSpan span, final TocCallback callback) {
		final TocAction action = new TocAction();
		action.target = this;
		addRequest(span, new PageTargetListener() {
			@Override
			public void onLocated(PageTarget target) {
				span.initialize(span.getTrailing());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onOpen(action);
					}
				});
			}

			@Override
			public void onCancelled(PageTarget target) {
				action.cancel();
			}
		});
		return action;
	}

	// ---- pages

	/** Pages of a chapter laid out with these settings, -1 while it is not laid out. */
	public long getPageCountOf(long chapter) {
		if (chapter < 0 || chapter >= pageOffsets.length || pageOffsets[(int) chapter] == null)
			return -1;
		return pageOffsets[(int) chapter].length;
	}

	/**
	 * The index in the whole book of the page holding a position, -1 while a chapter up to it is
	 * not laid out.
	 */
	public long getPageIndexOf(long chapter, long paragraph, long atom) {
		if (chapter < 0 || chapter >= pageOffsets.length)
			return -1;
		long index = 0;
		for (int i = 0; i < chapter; i++) {
			if (pageOffsets[i] == null)
				return -1;
			index += pageOffsets[i].length;
		}
		long[] offsets = pageOffsets[(int) chapter];
		if (offsets == null)
			return -1;
		long key = paragraph << 32 | atom;
		int page = 0;
		for (int i = 1; i < offsets.length; i++)
			if (offsets[i] <= key)
				page = i;
		return index + page;
	}

	/** The size of the pages and their margins as these settings lay them out. */
	public PageMetrics getPageMetrics() {
		PageMetrics metrics = new PageMetrics();
		metrics.width = settings.pageWidth;
		metrics.height = settings.pageHeight;
		metrics.margins.set(settings.getPaddingRect());
		metrics.lineHeight = (int) Math.round(settings.bodyFontSize * (1.4 + Math.max(0, settings.lineGapPlus)));
		return metrics;
	}
}
