/*
 * Tile with page ordering; the or-equal checks are defined as the negation of the opposite strict
 * comparison supplied by subclasses.
 */
package com.syteria.reader.domain.book;

public abstract class TilePage extends Tile {

	public TilePage() {
		super();
	}

	public abstract boolean isBefore(TilePage other);

	public abstract boolean isAfter(TilePage other);

	public boolean isBeforeOrEqual(TilePage other) {
		return !isAfter(other);
	}

	public boolean isAfterOrEqual(TilePage other) {
		return !isBefore(other);
	}

}
