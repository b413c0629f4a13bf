/*
 * Describes a page range that starts unresolved, given by chapter, anchor, paragraph, atom and a
 * page offset, possibly chained to a base range, and becomes bounded once setBounds stores its
 * start and end. The volatile pending flag and a lazily made latch coordinate threads: isFailed
 * waits on the latch when the owning task is attached, and setBounds releases it. Only the
 * constructor taking two positions is resolved from the start.
 */
package com.syteria.reader.domain.epub;

import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;

import java.util.concurrent.CountDownLatch;

public class PositionRange extends AbstractPositionRange {
	
	@Override
	public TilePage getStartPage() {
		return getStart();
	}

	@Override
	public TilePage getEndPage() {
		return getEnd();
	}

	/**
	 * The two indices are stored as paragraph and atom, with no anchor.
	 */
	protected PositionRange(LayoutTask reader, long chapterIndex, long startIndex, long endIndex, long delta) {
		this.owner = reader;
		this.baseRange = null;
		this.chapter = chapterIndex;
		this.anchor = "";
		this.paragraph = startIndex;
		this.atom = endIndex;
		this.pageOffset = delta;
	}
	
	protected PositionRange(LayoutTask reader, long chapterIndex, String portionId, long delta) {
		this.owner = reader;
		this.baseRange = null;
		this.chapter = chapterIndex;
		this.anchor = portionId;
		this.paragraph = 0;
		this.atom = 0;
		this.pageOffset = delta;
	}
	
	protected PositionRange(LayoutTask reader, BookPosition start, BookPosition last) {
		assert(start != null);
		assert(start.isComplete());
		assert(last != null);
		assert(last.isComplete());

		this.owner = reader;
		this.baseRange = null;
		this.chapter = start.getChapter();
		this.anchor = "";
		this.paragraph = start.getParagraph();
		this.atom = start.getAtom();
		this.pageOffset = 0;
		this.startPos = start;
		this.endPos = last;

		this.pending = false;
	}
	
	/**
	 * From a bounded range the offset counts from its start; otherwise its descriptors are copied
	 * and offsets add, so a base offset of 2 and a range of 1 give 3.
	 */
	protected PositionRange(LayoutTask reader, PositionRange from, long range) {
		assert(reader != null);
		assert(from != null);

		this.owner = reader;
		if (from.isBounded()) {
			this.baseRange = null;
			this.chapter = from.getStart().getChapter();
			this.anchor = "";
			this.paragraph = from.getStart().getParagraph();
			this.atom = from.getStart().getAtom();
			this.pageOffset = range;
		} else {
			this.baseRange = from;
			this.chapter = baseRange.chapter;
			this.anchor = baseRange.anchor;
			this.paragraph = baseRange.paragraph;
			this.atom = baseRange.atom;
			this.pageOffset = baseRange.pageOffset + range;
		}
	}

	public LayoutTask getOwner() {
		return owner;
	}
	
	/**
	 * Asserts resolution; with assertions off it returns null before setBounds.
	 */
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
		// Unresolved ranges count as drawn only while the owning task is attached.
		return pending ? owner.attached : true;
	}

	@Override
	public boolean isCached() {
		return pending;
	}

	@Override
	public boolean isFailed() {
		// Returns true at once when bounds are set and false when the task is detached; otherwise
		// waits for setBounds, and after an interrupt reports whether the bounds arrived.
		if (!pending) return true;
		
		if (!owner.attached) return false;
		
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
		
		return !pending;
	}

	@Override
	public boolean contains(Tile tile) {
		// Only other position ranges compare; the test uses this start and the other range's start
		// page.
		if (!(tile instanceof AbstractPositionRange)) {
			return false;
		}
		
		AbstractPositionRange range = (AbstractPositionRange) tile;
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
		// Both sides must be resolved; start and end positions decide equality.
		assert(!pending && !otherRange.pending);
		
		return startPos.equals(otherRange.startPos) && endPos.equals(otherRange.endPos);
	}


	/**
	 * Bounds are written before the volatile pending flag, so a thread seeing pending false also
	 * sees them; the count-down then wakes any waiter, which rechecks pending under the same lock.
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
		
		// Gives, for example, start : Aend : B with no separator; a missing bound prints as empty.
		ret = "start : " + s
			+ "end : " + e;
		return ret;
	}
	
	protected final PositionRange baseRange;

	protected final long chapter;
	protected final String anchor;
	protected final long paragraph;
	protected final long atom;
	protected final long pageOffset;
	
	private final LayoutTask owner;

	private volatile boolean pending = true;
	private BookPosition startPos = null;
	private BookPosition endPos = null;
	private CountDownLatch readyLatch = null;

}
