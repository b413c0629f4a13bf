/*
 * Declares one method that decodes a named input stream into a Bitmap.
 */
package com.syteria.reader.ui.general;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface BitmapDecoder {
	Bitmap decode(final String name, final InputStream source);
}
