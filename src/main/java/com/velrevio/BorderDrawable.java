/*
 * Draws a thin white rectangle inset by half the padding from its bounds, plus thicker white
 * L-shaped accents at its four corners. setBounds(Rect) first widens the requested rect by half
 * the padding on every side, so the outline ends up exactly on the rect the caller passed. The
 * padding is 50 dp, converted to pixels with the display density each time it is used. Only the
 * Rect overload of setBounds widens the bounds.
 */
package com.velrevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BorderDrawable extends Drawable {
    private int padding = 50;
    private Paint borderPaint = new Paint();
    private Paint accentPaint = new Paint();
    private Context context;


    public BorderDrawable(Context context) {
        // setColor after setARGB replaces the whole color, alpha included, so both paints stroke
        // opaque white.
        borderPaint.setARGB(200, 50, 50, 50);
        borderPaint.setStrokeWidth(1);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        accentPaint.setARGB(200, 50, 50, 50);
        accentPaint.setStrokeWidth(7);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.WHITE);
        this.context = context;
    }

    /**
     * getInset and getPadding both return the full padding in pixels. For example, at density 2.0
     * that is (int)(50 * 2 + 0.5) = 100.
     */
    public int getInset() {
        return dpToPx(context, padding);
    }

    public int getPadding() {
        return dpToPx(context, padding);
    }

    @Override
    public void draw(Canvas canvas) {
        int left = getBounds().left;
        int top = getBounds().top;
        int right = getBounds().right;
        int bottom = getBounds().bottom;

        // Inset by half the padding on each side, which undoes the widening done in setBounds. At
        // density 2.0 that is 50 px per side.
        Rect lineRect = new Rect(left + dpToPx(context, padding) / 2, top + dpToPx(context, padding) / 2,
                right - (dpToPx(context, padding) / 2), bottom - (dpToPx(context, padding) / 2));
        // Drawn first so the 7 px accents lie on top. 3.5 px is half the accent stroke, so each
        // horizontal bar also covers the vertical bar's width at the corner. At density 2.0 the
        // top-left bar runs from left+46.5 to left+92, and its vertical bar runs 30 px down.
        canvas.drawRect(lineRect, borderPaint);

        // Top-left corner, horizontal
        canvas.drawLine(left + (dpToPx(context, padding) / 2) - 3.5f, top + (dpToPx(context, padding) / 2),
                left + dpToPx(context, padding) - 8f, top + (dpToPx(context, padding) / 2),
                accentPaint);
        // Top-left corner, vertical
        canvas.drawLine(left + (dpToPx(context, padding) / 2), top + (dpToPx(context, padding) / 2),
                left + (dpToPx(context, padding) / 2), top + (dpToPx(context, padding) / 2) + 30,
                accentPaint);
        // Top-right corner, horizontal
        canvas.drawLine(right - dpToPx(context, padding) + 8f, top + (dpToPx(context, padding) / 2),
                right - (dpToPx(context, padding) / 2), top + (dpToPx(context, padding) / 2),
                accentPaint);
        // Top-right corner, vertical
        canvas.drawLine(right - (dpToPx(context, padding) / 2), top + (dpToPx(context, padding) / 2) - 3.5f,
                right - (dpToPx(context, padding) / 2), top + (dpToPx(context, padding) / 2) + 30,
                accentPaint);


        // Bottom-left corner, horizontal
        canvas.drawLine(left + (dpToPx(context, padding) / 2) - 3.5f, bottom - (dpToPx(context, padding) / 2),
                left + dpToPx(context, padding) - 8f, bottom - (dpToPx(context, padding) / 2),
                accentPaint);

        // Bottom-left corner, vertical
        canvas.drawLine(left + (dpToPx(context, padding) / 2), bottom - (dpToPx(context, padding) / 2),
                left + (dpToPx(context, padding) / 2), bottom - (dpToPx(context, padding) / 2) - 30,
                accentPaint);
        // Bottom-right corner, horizontal
        canvas.drawLine(right - dpToPx(context, padding) + 8f, bottom - (dpToPx(context, padding) / 2),
                right - (dpToPx(context, padding) / 2), bottom - (dpToPx(context, padding) / 2),
                accentPaint);
        // Bottom-right corner, vertical
        canvas.drawLine(right - (dpToPx(context, padding) / 2), bottom - (dpToPx(context, padding) / 2) - 30,
                right - (dpToPx(context, padding) / 2), bottom - (dpToPx(context, padding) / 2) + 3.5f,
                accentPaint);


    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 equals PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setBounds(Rect bounds) {
        // Half the padding is added on each side. The draw method subtracts the same amount, so
        // the outline lands on the original rect.
        super.setBounds(new Rect(bounds.left - dpToPx(context, padding) / 2, bounds.top - dpToPx(context, padding) / 2,
                bounds.right + dpToPx(context, padding) / 2, bounds.bottom + dpToPx(context, padding) / 2));
    }

    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
        // example, 50 dp at density 1.5 gives 75.5, which becomes 75.
        return (int) ((dp * density) + 0.5f);
    }
}
