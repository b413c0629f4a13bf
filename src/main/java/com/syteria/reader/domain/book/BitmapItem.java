/*
 * Page item whose bitmap may still be loading or need refreshing.
 */
package com.syteria.reader.domain.book;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface BitmapItem extends PageItem {
	boolean isLoaded();

	boolean isDirty();

	Bitmap getImage();

	Rect getRect2();
}
