/*
 * Represents a half-open stretch between two BookPositions and implements the Segment operations
 * over it. intersect and union pick the later or earlier ends, using BookPosition's chapter, then
 * paragraph, then atom order. attachTo forwards to both ends so stored positions remap their
 * chapters before they are compared.
 */
package com.syteria.reader.domain.epub;

import com.syteria.kernel.epublib.QzeBook;
import com.syteria.reader.domain.book.Box;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;

/**
 * A stretch of text between two positions (a selection, a search hit, a highlight), start
 * included and end excluded. The empty pair starts and ends at the book's start.
 */
public class PositionPair extends Segment {

	private final BookPosition start;
	private final BookPosition end;

	public PositionPair() {
		this(new BookPosition(0, 0, 0), new BookPosition(0, 0, 0));
	}

	public PositionPair(BookPosition start, BookPosition end) {
		this.start = start;
		this.end = end;
	}

	public BookPosition getStart() {
		return start;
	}

	public BookPosition getEnd() {
		return end;
	}

	@Override
	public TilePage getMin() {
		return start;
	}

	@Override
	public TilePage getMax() {
		return end;
	}

	/**
	 * Call this before comparing stored pairs: a position whose chapter id now points at another
	 * index is moved there. Each end attaches only once.
	 */
	public void attachTo(QzeBook book) {
		start.attachTo(book);
		end.attachTo(book);
	}

	/**
	 * When neither end is after the other, b is returned; earlier below breaks ties the same way.
	 */
	private static BookPosition later(BookPosition a, BookPosition b) {
		return a.isAfter(b) ? a : b;
	}

	private static BookPosition earlier(BookPosition a, BookPosition b) {
		return a.isBefore(b) ? a : b;
	}

	/** The common part of two pairs; an empty pair when they do not overlap. */
	public static PositionPair intersect(PositionPair a, PositionPair b) {
		BookPosition s = later(a.start, b.start);
		BookPosition e = earlier(a.end, b.end);
		// Example: 1:0:0-1:5:0 with 1:3:0-2:0:0 gives 1:3:0-1:5:0. If the first ended at 1:3:0,
		// start equals end, which is not before, so touching pairs yield the empty pair.
		return s.isBefore(e) ? new PositionPair(s, e) : new PositionPair();
	}

	/** The pair spanning both. */
	public static PositionPair union(PositionPair a, PositionPair b) {
		// Overlap is not checked: two disjoint pairs also merge, covering the text between them.
		return new PositionPair(earlier(a.start, b.start), later(a.end, b.end));
	}

	@Override
	public Segment intersect(Segment seg) {
		// Any Segment that is not a PositionPair makes this cast throw ClassCastException; union
		// below does the same.
		return intersect(this, (PositionPair) seg);
	}

	@Override
	public Segment union(Segment seg) {
		return union(this, (PositionPair) seg);
	}

	@Override
	public boolean isFailed() {
		return true;
	}

	@Override
	public boolean isDrawn() {
		return true;
	}

	@Override
	public boolean isCached() {
		return false;
	}

	@Override
	public boolean isInside(Tile other) {
		if (other instanceof Box)
			return ((Box) other).containsBox(this);
		return false;
	}

	@Override
	public boolean contains(Tile other) {
		if (other instanceof Box)
			return containsBox((Box) other);
		if (other instanceof TilePage)
			return containsPoint((TilePage) other);
		return false;
	}

	@Override
	public int hashCode() {
		return start.hashCode() * 31 + end.hashCode();
	}

	@Override
	public String toString() {
		return start + "-" + end;
	}
}
