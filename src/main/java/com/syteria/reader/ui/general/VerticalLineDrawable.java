/*
 * Draws a vertical line strokeWidth wide (1 pixel) down the left edge of its bounds in the given
 * color, scaled by the drawable's alpha. Color, alpha and stroke are applied to the paint on every
 * draw.
 */
package com.syteria.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VerticalLineDrawable extends Drawable
{
	private final Paint paint = new Paint();
	private float strokeWidth = 1f;
	private int color = Color.TRANSPARENT;
	private int alpha = 255;

	public VerticalLineDrawable(int color)
	{
		this.color = color;
	}

	public void setColor(int color)
	{
		this.color = color;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		// The color's own alpha is scaled by the setAlpha value: a color with alpha 128 and
		// setAlpha(128) gives 64.
		paint.setAlpha(Color.alpha(color) * alpha / 255);
		Rect bounds = getBounds();
		// The half-stroke offset keeps the whole stroke inside the left edge rather than centered
		// on it.
		canvas.drawLine(bounds.left + strokeWidth / 2, bounds.top,
			bounds.left + strokeWidth / 2, bounds.bottom,
			paint);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return (int) strokeWidth;
	}

	@Override
	public int getIntrinsicHeight()
	{
		// -1 means no intrinsic height, so the line stretches to fill the bounds.
		return -1;
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
