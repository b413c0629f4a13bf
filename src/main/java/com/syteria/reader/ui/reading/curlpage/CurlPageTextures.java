/*
 * Keeps a front and a back bitmap with their fill colors for a page and turns either one into a
 * power-of-two texture. Side 1 picks the front and any other value picks the back. initialize
 * resets both colors to -1 and rebuilds 1×1 bitmaps filled with them, recycling the old ones
 * first.
 */
package com.syteria.reader.ui.reading.curlpage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class CurlPageTextures {

    private Bitmap backBitmap;
    private int backColor;
    private Bitmap frontBitmap;
    private int frontColor;

    private boolean dirty;

    public CurlPageTextures() {
        initialize();
    }

    public int getColor(int side) {
        if (side != 1) {
            return backColor;
        }
        return frontColor;
    }

    /**
     * Copies the bitmap into the top-left corner of a new power-of-two bitmap and writes the used
     * fraction into rect; e.g. 300×500 becomes 512×512 with rect (0, 0, 0.586, 0.977). Each call
     * allocates a new bitmap.
     */
    private Bitmap makeTexture(Bitmap bitmap, RectF rect) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int nw = nextPowerOfTwo(width);
        int nh = nextPowerOfTwo(height);
        Bitmap np = Bitmap.createBitmap(nw, nh, bitmap.getConfig());
        Canvas c = new Canvas(np);
        c.drawBitmap(bitmap, 0, 0, null);
        float dx = ((float) width) / nw;
        float dy = ((float) height) / nh;
        rect.set(0.0f, 0.0f, dx, dy);
        return np;
    }

    public Bitmap getTexture(RectF rect, int side) {
        if (side != 1) {
            return makeTexture(backBitmap, rect);
        }
        return makeTexture(frontBitmap, rect);
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasDifferentSides() {
        return !frontBitmap.equals(backBitmap);
    }

    public void recreateBitmaps() {
        if (frontBitmap != null) {
            frontBitmap.recycle();
        }
        frontBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        frontBitmap.eraseColor(frontColor);
        if (backBitmap != null) {
            backBitmap.recycle();
        }
        backBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        backBitmap.eraseColor(backColor);
        dirty = false;
    }

    public void initialize() {
        backColor = -1;
        frontColor = -1;
        recreateBitmaps();
    }

    // Rounds n up to the next power of two.
    private int nextPowerOfTwo(int n) {
        // Example: n = 300 gives v = 299, the shifts spread its top bit down to 511, and 512 is
        // returned; an exact power such as 512 returns itself.
        int v = n - 1;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v |= v >> 32;
        return v + 1;
    }
}
