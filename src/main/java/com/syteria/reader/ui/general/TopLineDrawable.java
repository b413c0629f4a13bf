/*
 * Draws one horizontal anti-aliased stroke across the top of its bounds, shortened by left and
 * right insets, in the color given at construction. Every draw resets the paint from these fields.
 * Intrinsic height is the stroke width truncated to an int, and the intrinsic width of -1 leaves
 * the width to the bounds.
 */
package com.syteria.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TopLineDrawable extends Drawable {

    private final Paint paint = new Paint();

    private float strokeWidth = 1;

    private int insetLeft = 0;

    private int insetRight = 0;

    private int color = 0;

    public TopLineDrawable(int lineColor) {
        color = lineColor;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setAntiAlias(true);

        Rect r = getBounds();
        // Offsetting by half the stroke width keeps the line inside the bounds: a 1-pixel stroke
        // sits on y = top + 0.5.
        canvas.drawLine(r.left + insetLeft, r.top + strokeWidth / 2, r.right
                - insetRight, r.top + strokeWidth / 2, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) strokeWidth;
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
