/*
 * Draws a circular progress indicator made of a filled disc, a ring arc and either a percentage
 * label or a centered icon. The setters only store state and request no redraw, so the host must
 * invalidate after calling them. draw paints nothing unless the stored progress lies in [0, 1). It
 * reuses one Paint for every step, resetting color, style and stroke width before each.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;

public class CircleProgressDrawable extends Drawable
{
	private final Typeface typeface;
	private final Paint paint;
	private Drawable icon;
	/**
	 * -1 lies outside [0, 1), so a new drawable draws nothing until a progress is set.
	 */
	private float progress = -1;
	/**
	 * 0 means not yet computed: the first draw fills it from the bounds, and it is kept after
	 * that.
	 */
	private float radius = 0;
	private int ringColor;
	private int backgroundColor;
	private int textColor;
	private RingStyle ringStyle;
	private boolean iconUpright = true;
	private boolean showText = false;

	public CircleProgressDrawable(Context context)
	{
		radius = 0;
		showText = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		textColor = Color.WHITE;
		ringStyle = RingStyle.SINGLE_RING;
		typeface = ReaderEnvironment.getInstance().getPrimaryTypeface();
		paint.setTypeface(typeface);
		backgroundColor = context.getResources().getColor(R.color.general__shared__000000b2);
		ringColor = context.getResources().getColor(R.color.general__shared__ed6c00);
		paint.setTextSize(context.getResources().getDimension(R.dimen.general_font__shared__e));
		icon = context.getResources().getDrawable(R.drawable.general__shared__download_pause);
	}

	public void setProgress(float progress, boolean showText)
	{
		setProgressState(progress, showText, true);
	}

	public void setProgressState(float progress, boolean showText, boolean iconUpright)
	{
		this.progress = progress;
		this.showText = showText;
		this.iconUpright = iconUpright;
	}

	/**
	 * Tests the stored progress rather than the argument. It returns true only for 0 <= progress <
	 * 1, so both 1.0 and negative values hide the drawable.
	 */
	public boolean isInProgress(float progress)
	{
		if (Float.compare(this.progress, 0) < 0)
			return false;

		return Float.compare(this.progress, 1) < 0;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (!isInProgress(this.progress))
			return;

		Rect bounds = getBounds();
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);

		// Computed only once. Bounds of 100x60 give a radius of 30, and it stays 30 even if the
		// bounds change later.
		radius = (radius == 0 ? Math.min(bounds.width(), bounds.height()) / 2 : radius);

		canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

		// A progress of 0.25 gives a 90-degree sweep; drawArc starts at 270 degrees, the top, and
		// runs clockwise.
		float sweep = progress * 360;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(ringColor);
		if (ringStyle == RingStyle.SINGLE_RING)
		{
			canvas.drawArc(getRingBounds(bounds, 0.8f), 270, sweep, false, paint);
		}
		else
		{
			// The two-ring style adds a full outline just inside the disc edge, then draws the
			// same progress arc.
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - 1, paint);
			canvas.drawArc(getRingBounds(bounds, 0.8f), 270, sweep, false, paint);
		}

		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);

		// When showText is false, the rounded percentage is drawn (0.256 becomes "26%"); when it
		// is true, the icon is drawn instead.
		if (!showText)
		{
			String text = Integer.toString(Math.round(progress * 100)) + "%";
			drawCenteredText(canvas, text, getBounds());
		}
		else
		{
			if (iconUpright)
			{
				DensityUtil.drawDrawableInRect(canvas, icon, getBounds(), Gravity.CENTER);
			}
			else
			{
				// The save/restore pair limits the 180-degree rotation about the center to the
				// icon alone.
				canvas.save();
				canvas.rotate(180, bounds.centerX(), bounds.centerY());
				DensityUtil.drawDrawableInRect(canvas, icon, getBounds(), Gravity.CENTER);
				canvas.restore();
			}
		}
	}

	/**
	 * The text is centered by its measured width. Vertically, ascent is negative, so subtracting
	 * ascent+descent places the glyph box midway in the bounds.
	 */
	private void drawCenteredText(Canvas canvas, String text, Rect bounds)
	{
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(text,
				bounds.left + (bounds.width() - paint.measureText(text)) / 2,
				bounds.top + (bounds.height() - (paint.ascent() + paint.descent())) / 2,
				paint);
	}

	/**
	 * The square always spans 0.8 of radius around the bounds center; with radius 30, the arc runs
	 * on a 24-unit radius inside the disc.
	 */
	private RectF getRingBounds(Rect bounds, float scale)
	{
		RectF rectF = new RectF();

		rectF.left = bounds.centerX() - radius * 0.8f;
		rectF.top = bounds.centerY() - radius * 0.8f;
		rectF.right = bounds.centerX() + radius * 0.8f;
		rectF.bottom = bounds.centerY() + radius * 0.8f;

		return rectF;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	public enum RingStyle
	{
		SINGLE_RING, TWO_RINGS
	}

}
