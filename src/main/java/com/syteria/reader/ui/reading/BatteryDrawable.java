/*
 * Draws a battery outline at its natural size with a fill icon whose width follows a 0-100 charge
 * level, and tints both icons together.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;

public class BatteryDrawable extends Drawable {
    private final Context context;
    private final Drawable batteryIcon;
    private final Drawable powerIcon;
    private int level = 0;

    public BatteryDrawable(Context context) {
        this.context = context;
        batteryIcon = this.context.getResources().getDrawable(R.drawable.general__shared__battery);
        powerIcon = this.context.getResources().getDrawable(R.drawable.general__shared__power);
    }

    /**
     * Compares with the raw value before clamping, so passing 150 while at 100 still clamps back
     * to 100 and redraws once.
     */
    public void setBatteryLevel(int newLevel) {
        if (level != newLevel) {
            level = Math.max(0, Math.min(newLevel, 100));
            invalidateSelf();
        }
    }

    public void setIconColor(int color) {
        batteryIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        powerIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return batteryIcon.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return batteryIcon.getIntrinsicWidth();
    }

    /**
     * Draws the battery at the bounds' top-left, then the power icon right-aligned in the same
     * box, its width the level's share of the battery width but never narrower than the icon
     * itself. With a 40 px battery, a 6 px power icon and level 50, w = round(20.0) = 20 and the
     * fill covers the right 20 px; at level 5 the 2 px share is raised to 6.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Rect local = DensityUtil.rectPool.acquire();
        local.left = bounds.left;
        local.top = bounds.top;
        local.right = local.left + batteryIcon.getIntrinsicWidth();
        local.bottom = local.top + batteryIcon.getIntrinsicHeight();
        batteryIcon.setBounds(local);
        batteryIcon.draw(canvas);

        int w = Math.max(powerIcon.getIntrinsicWidth(), Math.round(batteryIcon.getIntrinsicWidth() * level / 100.0f));
        local.left += batteryIcon.getIntrinsicWidth() - w;
        powerIcon.setBounds(local);
        powerIcon.draw(canvas);

        // The pooled Rect goes back only after both icons have drawn with it.
        DensityUtil.rectPool.release(local);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        batteryIcon.setColorFilter(cf);
        powerIcon.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
