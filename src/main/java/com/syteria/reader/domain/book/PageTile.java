/*
 * A sized tile, tied to a source TilePage, that renders into a Bitmap.
 */
package com.syteria.reader.domain.book;

import android.graphics.Bitmap;

public abstract class PageTile {

    public abstract int getWidth();

    public abstract TilePage getSource();

    public abstract int getHeight();

    public abstract Bitmap render(int width, int height);
}
