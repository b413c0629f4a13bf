/*
 * Draws one anti-aliased line along a single edge of its bounds, with the edge chosen by a Gravity
 * value and the color and stroke width set by the caller. Edges are tested in a fixed order:
 * bottom, top, left, right. Alpha is passed to the paint, and color filters are ignored.
 */
package com.syteria.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class GravityLineDrawable extends Drawable {

    private Paint paint = new Paint();

    private int gravity = Gravity.BOTTOM;

    public GravityLineDrawable() {
        paint.setAntiAlias(true);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Each test masks the whole constant, so a combined value takes the first edge that
        // matches: FILL_VERTICAL includes every BOTTOM bit and so draws along the bottom.
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            // The stroke is centered on the bounds edge, so half of its width falls outside the
            // bounds.
            canvas.drawLine(
                    bounds.left,
                    bounds.bottom,
                    bounds.right,
                    bounds.bottom,
                    paint
            );
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            canvas.drawLine(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.top,
                    paint
            );
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            canvas.drawLine(
                    bounds.left,
                    bounds.top,
                    bounds.left,
                    bounds.bottom,
                    paint
            );
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            canvas.drawLine(
                    bounds.right,
                    bounds.top,
                    bounds.right,
                    bounds.bottom,
                    paint
            );
        } else {
            // Reached when no edge matches, for example with Gravity.CENTER, whose bits cover none
            // of the four masks completely; it draws a diagonal from the top-left to the
            // bottom-right.
            canvas.drawLine(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.bottom,
                    paint
            );
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
