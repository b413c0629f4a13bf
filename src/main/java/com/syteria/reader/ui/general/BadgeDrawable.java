/*
 * Draws a count as a badge: the notice background is pinned to the top-right corner of the bounds,
 * with the number centered on it in bold white text. setCount only stores the value. Intrinsic
 * size is the background's size, and the rest of the bounds is left empty.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.qanzone.readercore.R;

/**
 * A Drawable that draws a given integer number as a badge on a background
 * drawable.
 */
public class BadgeDrawable extends Drawable {

    private Drawable background;

    private int count = 0;

    private final Paint textPaint = new Paint();

    public BadgeDrawable(Context context) {

        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.general_font__shared__e));

        background = context.getResources().getDrawable(R.drawable.general__shared__notice_number_bg);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // A zero or negative count draws nothing, which hides the badge.
        if (background == null || count <= 0) {
            return;
        }

        Rect bounds = getBounds();

        // Draw the background at the top right corner.
        canvas.save();
        // Moves the origin so that the background's right edge meets the right bound; with right
        // 100 and a 30-pixel-wide background it starts at x 70.
        canvas.translate(
                bounds.right - background.getIntrinsicWidth(),
                bounds.top);
        background.setBounds(new Rect(0, 0, background.getIntrinsicWidth(),
                background.getIntrinsicHeight()));
        background.draw(canvas);
        canvas.restore();

        // Draw text.
        canvas.save();
        canvas.translate(bounds.right - background.getIntrinsicWidth(),
                bounds.top);
        // The text uses the same translated origin, so badgeRect is in coordinates local to the
        // badge.
        RectF badgeRect = new RectF(0, 0, background.getIntrinsicWidth(),
                background.getIntrinsicHeight());

        // Counts of 100 or more show the fixed string "N" instead of digits.
        String digits = (count < 100) ? Integer.toString(count) : "N";

        // Center the text vertically using the font metrics.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full text box height, rounded up.
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);

        float badgeCX = badgeRect.centerX();
        float badgeCY = badgeRect.centerY();

        float textWidth = textPaint.measureText(digits);

        // The baseline is the center minus half the height (integer halving) minus the ascent;
        // with center 15, ascent -12 and descent 4, the height is 16 and the baseline is 15 - 8 +
        // 12 = 19.
        canvas.drawText(digits, 0, digits.length(),
                badgeCX - textWidth / 2, badgeCY - textHeight / 2 - fm.ascent,
                textPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getIntrinsicWidth() {
        return background.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return background.getIntrinsicHeight();
    }
}
