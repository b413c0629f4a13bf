/*
 * Page item exposing size, highlight state, style, bounds, full bitmap and thumbnail.
 */
package com.syteria.reader.domain.book;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface PageItem {
	int getWidth();
	int getHeight2();
	boolean isHighlighted();
	ImageSource getStyle();
	Rect getRect();
	Bitmap getBitmap();
	Bitmap getThumbnail();
}
