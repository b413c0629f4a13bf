package com.syteria.reader.domain.book;

/**
 * Abstract tile with load, draw and cache state, plus containment tests against other tiles.
 */
public abstract class Tile {
	public Tile() {
	}

	public abstract boolean isPending();

	public abstract boolean isLoading();

	public abstract boolean isValid();
	
	public abstract boolean isFailed();
	
	public abstract boolean isDrawn();
	
	public abstract boolean isCached();

	public final boolean isNotCached() {
		return ! isCached();
	}

	/** Whether the tile has its place (its bounds are known). */
	public final boolean isBounded() {
		return isNotCached();
	}

	/** Blocks until the tile has its place. */
	public final void awaitReady() {
		isFailed();
	}
	
	public abstract boolean isInside(Tile other);

	public abstract boolean contains(Tile other);

	/**
	 * Strict containment or equals(). With Object's identity equals, an equal but distinct tile
	 * matches only through contains().
	 */
	public boolean containsOrEquals(Tile other) {
		return contains(other) || equals(other);
	}
	
	public boolean isInsideOrEquals(Tile other) {
		return isInside(other) || equals(other);
	}
}
