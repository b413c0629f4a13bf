package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.drawable.Drawable;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The view of a GIF on a page.
 */
public class QzeGifView extends GifImageView {
	/** How a GIF plays: as a still picture, on a tap, or as the book leaves it. */
	public enum GifShowMode {
		QZE_SHOW_GIF_STATIC, QZE_SHOW_GIF_CLICK, QZE_SHOW_GIF_UNKNOW;

		/** 0 static, 1 on a tap, 2 unknown. */
		public int getValue() {
			return ordinal();
		}
	}

	public QzeGifView(Context context) {
		super(context);
	}

	/** Stops the GIF and lets go of it. */
	public void recycle() {
		Drawable drawable = getDrawable();
		if (drawable instanceof GifDrawable) {
			((GifDrawable) drawable).stop();
		}
		setImageDrawable(null);
	}
}
