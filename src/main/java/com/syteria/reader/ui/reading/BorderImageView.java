/*
 * An ImageView that, after setSelect(true), draws a 2 px border in a fixed colour on top of its
 * image; setSelect redraws so the change shows at once.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderImageView extends ImageView {

    /**
     * Separate from View's own selected state; only setSelect changes it.
     */
    private boolean selected = false;

    private final int borderColor;

    private Paint borderPaint;

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderColor = Color.parseColor("#ed6c00");
        borderPaint = new Paint();

        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    public void setSelect(boolean select) {
        this.selected = select;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected) {
            // A 2 px stroke is centred on the rectangle's edges, so insetting by 1 px keeps the
            // whole line inside the clip, where drawing on the clip bounds would cut half of it
            // off.
            Rect bounds = canvas.getClipBounds();
            bounds.top = bounds.top + 1;
            bounds.left = bounds.left + 1;
            bounds.bottom = bounds.bottom - 1;
            bounds.right = bounds.right - 1;
            canvas.drawRect(bounds, borderPaint);
        }
    }

}
