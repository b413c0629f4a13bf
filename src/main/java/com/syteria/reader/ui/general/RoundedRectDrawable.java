/*
 * Fills its bounds with one color and rounds the corners selected by the corners bit mask. No bits
 * gives a plain rectangle, and all four bits give a single drawRoundRect. Any other mix is built
 * from rectangle tiles, with each rounded corner drawn by clipping a full rounded rectangle to
 * that corner's square. The constructor selects all four corners.
 */
package com.syteria.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedRectDrawable extends Drawable
{
	/**
	 * Bit flags combined into corners, one per corner.
	 */
	private static final int CORNER_TOP_LEFT = 1;
	private static final int CORNER_TOP_RIGHT = 2;
	private static final int CORNER_BOTTOM_LEFT = 4;
	private static final int CORNER_BOTTOM_RIGHT = 8;

	/**
	 * Horizontal and vertical corner radii, used both for drawRoundRect and as the size of each
	 * corner tile.
	 */
	private float radiusX, radiusY;
	private Paint paint;
	private int corners;

	public RoundedRectDrawable(float radiusX, float radiusY, int color)
	{
		this.radiusX = radiusX;
		this.radiusY = radiusY;
		paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);

		corners = CORNER_TOP_LEFT | CORNER_TOP_RIGHT | CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;
	}

	public RoundedRectDrawable()
	{
		// Defaults to 5x5 radii in black.
		this(5, 5, Color.BLACK);
	}

	@Override
	public void draw(Canvas canvas)
	{
		RectF bounds = new RectF(getBounds());
		if (corners == 0)
		{
			canvas.drawRect(bounds, paint);
		}
		else if ((corners & (CORNER_TOP_LEFT | CORNER_TOP_RIGHT | CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT)) ==
			(CORNER_TOP_LEFT | CORNER_TOP_RIGHT | CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT))
		{
			canvas.drawRoundRect(bounds, radiusX, radiusY, paint);
		}
		else
		{
			// fill center
			canvas.drawRect(
					bounds.left + radiusX, bounds.top + radiusY,
					bounds.right - radiusX, bounds.bottom - radiusY,
					paint);

			// fill left side
			canvas.drawRect(
					bounds.left, bounds.top + radiusY,
					bounds.left + radiusX, bounds.bottom - radiusY,
					paint);

			// fill top side
			canvas.drawRect(
					bounds.left + radiusX, bounds.top,
					bounds.right - radiusX, bounds.top + radiusY,
					paint);

			// fill bottom side
			canvas.drawRect(
					bounds.left + radiusX, bounds.bottom - radiusY,
					bounds.right - radiusX, bounds.bottom,
					paint);

			// fill right side
			canvas.drawRect(
					bounds.right - radiusX, bounds.top + radiusY,
					bounds.right, bounds.bottom - radiusY,
					paint);

			// The center tile and four edge strips leave only the radius-sized corner squares
			// empty. With 100x40 bounds and radius 5, the center is (5,5)-(95,35) and the top-left
			// square is (0,0)-(5,5). Each corner is then filled with either an arc or a square.
			if ((corners & CORNER_TOP_LEFT) == CORNER_TOP_LEFT)
			{
				// Clipping to the corner square leaves only the curved corner of the full rounded
				// rectangle; restore drops the clip before the next corner.
				canvas.save();
				canvas.clipRect(bounds.left, bounds.top, bounds.left + radiusX, bounds.top + radiusY);
				canvas.drawRoundRect(bounds, radiusX, radiusY, paint);
				canvas.restore();
			}
			else
			{
				// A corner that is not selected is filled square.
				canvas.drawRect(
						bounds.left, bounds.top,
						bounds.left + radiusX, bounds.top + radiusY,
						paint);
			}

			if ((corners & CORNER_TOP_RIGHT) == CORNER_TOP_RIGHT)
			{
				canvas.save();
				canvas.clipRect(bounds.right - radiusX, bounds.top, bounds.right, bounds.top + radiusY);
				canvas.drawRoundRect(bounds, radiusX, radiusY, paint);
				canvas.restore();
			}
			else
			{
				canvas.drawRect(
						bounds.right - radiusX, bounds.top,
						bounds.right, bounds.top + radiusY,
						paint);
			}

			if ((corners & CORNER_BOTTOM_LEFT) == CORNER_BOTTOM_LEFT)
			{
				canvas.save();
				canvas.clipRect(bounds.left, bounds.bottom - radiusY, bounds.left + radiusX, bounds.bottom);
				canvas.drawRoundRect(bounds, radiusX, radiusY, paint);
				canvas.restore();
			}
			else
			{
				canvas.drawRect(
						bounds.left, bounds.bottom - radiusY,
						bounds.left + radiusX, bounds.bottom,
						paint);
			}

			if ((corners & CORNER_BOTTOM_RIGHT) == CORNER_BOTTOM_RIGHT)
			{
				canvas.save();
				canvas.clipRect(bounds.right - radiusX, bounds.bottom - radiusY, bounds.right, bounds.bottom);
				canvas.drawRoundRect(bounds, radiusX, radiusY, paint);
				canvas.restore();
			}
			else
			{
				canvas.drawRect(
						bounds.right - radiusX, bounds.bottom - radiusY,
						bounds.right, bounds.bottom,
						paint);
			}
		}
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	/**
	 * The color takes effect on the next draw; no invalidation is requested here.
	 */
	public void setColor(int argb)
	{
		paint.setColor(argb);
	}

	@Override
	public Drawable mutate()
	{
		// Each instance owns its own paint and radii, so there is no shared state to copy and
		// this drawable is already mutable.
		return this;
	}
}
