package com.syteria.reader.domain.book;

/**
 * Tile subclass adding nothing; PageDrawable.createFlowPage returns this type.
 */
public abstract class TilePage extends Tile {

	public TilePage() {
		super();
	}

}
