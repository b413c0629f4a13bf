package com.syteria.reader.domain.book;

import android.graphics.Rect;

/**
 * The geometry of a laid-out page in pixels: its size, the margins around the text and the height
 * of a body line.
 */
public class PageMetrics {

	public int width;
	public int height;
	public final Rect margins = new Rect();
	public int lineHeight;

	/** The text area: the page less its margins. */
	public Rect getContentBounds() {
		return new Rect(margins.left, margins.top, width - margins.right, height - margins.bottom);
	}

	/** Pages are drawn on a solid background. */
	public boolean isOpaque() {
		return true;
	}
}
