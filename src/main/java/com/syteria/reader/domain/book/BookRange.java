package com.syteria.reader.domain.book;

/**
 * A run of a book's content (a page, or two facing pages) between two positions. Its bounds may
 * arrive later, once the typesetter has located it (see Tile.isBounded/awaitReady).
 */
public abstract class BookRange extends Tile {

	public abstract TilePage getStartPage();

	public abstract TilePage getEndPage();

	public TilePage getStart() {
		return getStartPage();
	}

	public TilePage getEnd() {
		return getEndPage();
	}

	/** A range stays usable while it is placed or its layout can still place it. */
	@Override
	public boolean isValid() {
		return isDrawn();
	}

	@Override
	public boolean isLoading() {
		return isBounded();
	}

	@Override
	public boolean isPending() {
		return isLoading() && (getStartPage().isPending() || getEndPage().isPending());
	}

	/** A placed range whose two ends are the same position holds no content. */
	public boolean isEmpty() {
		return isBounded() && getStartPage().equals(getEndPage());
	}

	public boolean containsPage(TilePage page) {
		return getStartPage().isBeforeOrEqual(page) && getEndPage().isAfterOrEqual(page);
	}

	public boolean containsBox(Box box) {
		return containsPage(box.getMin()) && containsPage(box.getMax());
	}

	public boolean overlapsBox(Box box) {
		return getStartPage().isBeforeOrEqual(box.getMax()) && getEndPage().isAfterOrEqual(box.getMin());
	}
}
