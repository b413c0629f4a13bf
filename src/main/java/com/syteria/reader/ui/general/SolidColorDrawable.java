/*
 * Fills its whole bounds with one paint color. setColor and setAlpha change that paint but request
 * no redraw, so the host must invalidate.
 */
package com.syteria.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SolidColorDrawable extends Drawable
{
	private Paint paint = new Paint();

	public SolidColorDrawable()
	{
	}

	public void setColor(int color)
	{
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Uses the paint's default fill style, so the result is a flat rectangle.
		canvas.drawRect(getBounds(), paint);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{	
	}
}
