/*
 * A page that reports its size and renders itself into a bitmap of a requested width and height.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Bitmap;

public abstract class Page {
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract Bitmap renderBitmap(int width, int height);
}
