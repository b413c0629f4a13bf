package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;

import java.util.concurrent.CountDownLatch;

/**
 * Range whose bounds arrive later through setBounds; until then it is pending and getStart and
 * getEnd assert.
 */
public class PositionRange extends AbstractPositionRange {
	
	@Override
	public TilePage getStartPage() {
		return getStart();
	}

	@Override
	public TilePage getEndPage() {
		return getEnd();
	}

	protected PositionRange(LayoutProvider reader, long chapterIndex, long startIndex, long endIndex, long delta) {
		this.owner = reader;
		this.parent = null;
		this.chapter = chapterIndex;
		this.label = "";
		this.startOffset = startIndex;
		this.endOffset = endIndex;
		this.depth = delta;
	}
	
	protected PositionRange(LayoutProvider reader, long chapterIndex, String portionId, long delta) {
		this.owner = reader;
		this.parent = null;
		this.chapter = chapterIndex;
		this.label = portionId;
		this.startOffset = 0;
		this.endOffset = 0;
		this.depth = delta;
	}
	
	/**
	 * Built already resolved. startOffset and endOffset hold the start's paragraph and atom.
	 */
	protected PositionRange(LayoutProvider reader, BookPosition start, BookPosition last) {
		assert(start != null);
		assert(start.isComplete());
		assert(last != null);
		assert(last.isComplete());

		this.owner = reader;
		this.parent = null;
		this.chapter = start.getChapterIndex();
		this.label = "";
		this.startOffset = start.getParaIndex();
		this.endOffset = start.getAtomIndex();
		this.depth = 0;
		this.startPos = start;
		this.endPos = last;

		this.pending = false;
	}
	
	/**
	 * From a root range it copies the start coordinates with depth set to range. From a derived
	 * range it links the parent and adds range, so steps of 1 then -1 give depth 0 with a parent
	 * set.
	 */
	protected PositionRange(LayoutProvider reader, PositionRange from, long range) {
		assert(reader != null);
		assert(from != null);

		this.owner = reader;
		if (from.isRoot()) {
			this.parent = null;
			this.chapter = from.getStart().getChapterIndex();
			this.label = "";
			this.startOffset = from.getStart().getParaIndex();
			this.endOffset = from.getStart().getAtomIndex();
			this.depth = range;
		} else {
			this.parent = from;
			this.chapter = parent.chapter;
			this.label = parent.label;
			this.startOffset = parent.startOffset;
			this.endOffset = parent.endOffset;
			this.depth = parent.depth + range;
		}
	}

	public LayoutProvider getOwner() {
		return owner;
	}
	
	public BookPosition getStart() {
		assert(!pending);
		return startPos;
	}
	
	public BookPosition getEnd() {
		assert(!pending);
		return endPos;
	}
	
	@Override
	public boolean isDrawn() {
		// A pending range counts as drawn only while the owner is ready.
		return pending ? owner.ready : true;
	}

	@Override
	public boolean isCached() {
		return pending;
	}

	@Override
	public boolean isFailed() {
		// Returns true once resolved. A pending range whose owner is not ready returns false at
		// once; otherwise it blocks until setBounds.
		if (!pending) return true;
		
		if (!owner.ready) return false;
		
		synchronized (this) {
			if (!pending) return true;
			if (readyLatch == null) {
				readyLatch = new CountDownLatch(1);
			}
		}
		
		try {
			readyLatch.await();
		} catch (InterruptedException e) {
		}
		
		// An interrupt is swallowed; the result then reflects whether bounds arrived.
		return !pending;
	}

	@Override
	public boolean contains(Tile tile) {
		if (!(tile instanceof AbstractPositionRange)) {
			return false;
		}
		
		AbstractPositionRange range = (AbstractPositionRange) tile;
		// Only the start page is compared; tiles that are not position ranges never match.
		return startPos.containsPage(range.getStartPage());
	}
	
	@Override
	public boolean isInside(Tile tile) {
		if (!(tile instanceof AbstractPositionRange)) {
			return false;
		}
		
		AbstractPositionRange range = (AbstractPositionRange) tile;
		return startPos.isInsidePage(range.getStartPage());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PositionRange)) return false;
		
		PositionRange otherRange = (PositionRange) obj;
		// Both ranges must be resolved before comparing.
		assert(!pending && !otherRange.pending);
		
		return startPos.equals(otherRange.startPos) && endPos.equals(otherRange.endPos);
	}


	/**
	 * Called once per range; pending is cleared before the latch is counted down, so woken waiters
	 * see the bounds.
	 */
	protected void setBounds(BookPosition start, BookPosition end) {
			assert(start != null);
			assert(end != null);
			assert(pending);

			this.startPos = start;
			this.endPos = end;

			this.pending = false;

			synchronized (this) {
				if (readyLatch != null) {
					readyLatch.countDown();
				}
			}
	}
	
	/**
	 * Unset ends print as empty strings.
	 */
	public String toString () {
		String ret,s,e;
		if (startPos != null) {
			s = startPos.toString();
		} else {
			s = "";
		}
		
		if (endPos != null) {
			e = endPos.toString();
		} else {
			e = "";
		}
		
		ret = "start : " + s
			+ "end : " + e;
		return ret;
	}
	
	protected final PositionRange parent;

	protected final long chapter;
	protected final String label;
	protected final long startOffset;
	protected final long endOffset;
	protected final long depth;
	
	private final LayoutProvider owner;

	private boolean pending = true;
	private BookPosition startPos = null;
	private BookPosition endPos = null;
	private CountDownLatch readyLatch = null;

}
