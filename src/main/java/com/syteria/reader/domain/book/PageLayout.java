/*
 * Abstract page layout giving its frame count and indexed animation layers.
 */
package com.syteria.reader.domain.book;

public abstract class PageLayout {

	public abstract int getFrameCount();

	public abstract int getLayerCount();

	public abstract AnimationFrame getLayer(int i);

}
