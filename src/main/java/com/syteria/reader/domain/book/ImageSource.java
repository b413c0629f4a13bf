package com.syteria.reader.domain.book;

/**
 * What an image of a page shows: its pixel size and its titles.
 */
public abstract class ImageSource {
	public abstract int getWidth();

	public abstract int getHeight();

	public abstract String getMainTitle();

	public abstract String getSubTitle();
}
