package com.syteria.reader.domain.book;

import pl.droidsonroids.gif.GifDrawable;

/**
 * An animated GIF placed on a page.
 */
public interface GifPage {
	int getWidth();

	int getHeight();

	GifDrawable getGif();

	/** How the GIF is shown (the engine's GIF model). */
	int getModel();
}
