package com.syteria.reader.ui.general;

/**
 * How an image is sized inside its view.
 */
public enum ScaleType {
	/** center image in ImageView. */
	CENTER,

	/** image fill whole ImageView, some part of image may be cropped. */
	SCALE_CROP,

	SCALE_INSIDE,

	/** image will fill the ImageView, free scale in both side. */
	SCALE_FILL;
}
