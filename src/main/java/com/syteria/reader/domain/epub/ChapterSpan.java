/*
 * Represents a spread of two adjacent page ranges, first and second, which initialize picks from
 * one bounded range. Until then the span holds only a base range and a page offset, from which
 * trailing is built at construction. Most queries assert readiness, while isFailed, contains,
 * isInside and equals block until initialize has run, using a latch shared with awaitInitialized.
 */
package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.Box;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;

import java.util.concurrent.CountDownLatch;

public class ChapterSpan extends AbstractPositionRange {

	@Override
	public TilePage getStartPage() {
		return getFirstStart();
	}

	@Override
	public TilePage getEndPage() {
		return getSecondEnd();
	}

	/**
	 * Steps two pages per spread: from a bounded span the offset counts from its first range, so 3
	 * pages gives 6; otherwise it adds to the other span's offset, so 4 plus 2×3 gives 10.
	 */
	protected ChapterSpan(LayoutTask reader, ChapterSpan from, long pages) {
		this.layoutProvider = reader;

		if (from.isBounded()) {
			this.base = from.getFirst();
			this.length = 2 * pages;
		} else {
			this.base = from.base;
			this.length = from.length + 2 * pages;
		}

		this.trailing = new PositionRange(layoutProvider, base, length);
	}

	protected ChapterSpan(LayoutTask reader, PositionRange from, long pages) {
		this.layoutProvider = reader;
		this.base = from;
		this.length = pages;
		this.trailing = new PositionRange(layoutProvider, base, length);
	}

	protected PositionRange getTrailing() {
		return trailing;
	}

	public PositionRange getFirst() {
		assert (ready);
		return first;
	}

	public PositionRange getSecond() {
		assert (ready);
		return second;
	}

	protected boolean isReady() {
		return ready;
	}

	/**
	 * With a negative direction the next page is always second; otherwise an odd page index puts
	 * the previous page first, so page 5 pairs as 4 and 5, and page 4 also pairs as 4 and 5. An
	 * index below zero is treated as even.
	 */
	protected void initialize(PositionRange range) {
		BookPosition start;

		assert (range.isBounded());

		if (layoutProvider.getDirection() < 0) {
			this.first = range;
			this.second = new PositionRange(layoutProvider, range, 1L);
		} else {
			start = range.getStart();
			long phase = layoutProvider.getPageIndexOf(start.getChapter(), start.getParagraph(), start.getAtom());
			if (phase >= 0 && phase % 2 != 0L) {
				this.first = new PositionRange(layoutProvider, range, -1L);
				this.second = range;
			} else {
				this.first = range;
				this.second = new PositionRange(layoutProvider, range, 1L);
			}
		}

		// post initialization
		ready = true;
		// ready is set before this locked check, so a waiter either sees it under the lock and
		// returns, or has already made the latch counted down here.
		synchronized (this) {
			if (readyLatch != null) {
				readyLatch.countDown();
			}
		}
	}

	public BookPosition getFirstStart() {
		assert (ready);
		return first.getStart();
	}

	public BookPosition getSecondEnd() {
		assert (ready);
		return second.getEnd();
	}
	
	@Override
	public boolean containsBox(Box box) {
		assert (ready);
		if (first.containsBox(box) || second.containsBox(box)) {
			return true;
		} else {
			// A box also counts when it starts in the first range and ends in the second,
			// straddling the spread.
			return first.containsPage(box.getMin()) && second.containsPage(box.getMax());
		}
	}
	
	@Override
	public boolean containsPage(TilePage page) {
		assert (ready);
		return first.containsPage(page) || second.containsPage(page);
	}
	
	@Override
	public boolean overlapsBox(Box box) {
		assert (ready);
		return first.overlapsBox(box) || second.overlapsBox(box);
	}

	@Override
	public boolean isDrawn() {
		// While the span or either half is unresolved, the answer follows whether the layout task
		// is attached.
		return isCached() ? layoutProvider.attached : true;
	}

	@Override
	public boolean isCached() {
		// Before initialize runs, the span counts as cached.
		if (!ready) return true;
		return first.isCached() || second.isCached();
	}
	
	@Override
	public boolean isLoading() {
		return this.isBounded() && first.isLoading() && second.isLoading();
	}

	@Override
	public boolean isPending() {
		return this.isLoading() ? first.isPending() || second.isPending() : false;
	}
	
	@Override
	public boolean isFailed() {
		// Returns false only if the wait was interrupted before initialize; otherwise true only
		// when both halves have their bounds, each waiting when its task is attached.
		if (!awaitInitialized()) return false;
		
		return first.isFailed() && second.isFailed();
	}
	
	@Override
	public boolean contains(Tile tile) {
		// Both calls only wait for readiness; their results are ignored.
		isFailed();
		tile.isFailed();
		return first.contains(tile);
	}
	
	@Override
	public boolean isInside(Tile tile) {
		isFailed();
		tile.isFailed();
		return second.isInside(tile);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChapterSpan)) return false;
		ChapterSpan other = (ChapterSpan) obj;
		
		// Waits on both spans so their first and second are set before comparing.
		this.isFailed();
		other.isFailed();
		
		return this.first.equals(other.first) && this.second.equals(other.second);
	}
	
	/**
	 * The latch is made under the lock only if ready is still false; an interrupted wait returns
	 * ready as it stands, which may be false.
	 */
	private boolean awaitInitialized() {
		if (ready) return true;
		
		synchronized (this) {
			if (ready) return true;
			if (readyLatch == null) {
				readyLatch = new CountDownLatch(1);
			}
		}
		
		try {
			readyLatch.await();
		} catch (InterruptedException e) {
		}
		
		return ready;
	}
	

	private final LayoutTask layoutProvider;

	private final PositionRange base;
	private final long length;
	/**
	 * Range offset by length pages from base, built eagerly at construction.
	 */
	private final PositionRange trailing;

	private PositionRange first = null;
	private PositionRange second = null;

	private volatile boolean ready = false;
	private CountDownLatch readyLatch = null;

}
