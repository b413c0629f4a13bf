package com.syteria.reader.ui.general;

/**
 * What a {@link GalleryItem} may ask of the gallery that shows it.
 */
public interface GalleryItemHost {
	GlGallery.GalleryStatus getGlGalleryStatus();

	void setAnimation(GlLayer layer, TransformAnimation animation);

	void setTransform(GlLayer layer, AnimationValue transform);

	void addNode(GlLayer layer, AnimationValue transform);

	Transform getTransform(GlLayer layer);

	void onOpened();

	void close();

	void destroy();

	void pause();

	void resume();

	boolean isIdle();

	void startPeek();

	void finishPeek();

	/** Animates the gallery's background to this alpha. */
	void animateTo(float alpha, long duration);

	boolean isPaused();

	int getViewportWidth();

	int getViewportHeight();
}
