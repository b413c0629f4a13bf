/*
 * Draws one line of text into its bounds through UiUtils.drawEllipsizedText, shortened with "..."
 * when too wide and placed by a gravity. The text and gravity setters invalidate so the host
 * redraws, and callers style the text through the exposed Paint.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

public class LabelDrawable extends Drawable
{
	private final Context context;
	private final Paint paint = new Paint();
	private String text = "";
	private int gravity = Gravity.LEFT | Gravity.TOP;

	public LabelDrawable(Context context)
	{
		this.context = context;
	}

	public void setText(String text)
	{
		this.text = text;
		invalidateSelf();
	}

	public Paint getPaint()
	{
		return paint;
	}

	public void setGravity(int gravity)
	{
		this.gravity = gravity;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Empty or null text draws nothing.
		if (TextUtils.isEmpty(text))
			return;

		// The bounds are converted to a RectF because the helper works in float coordinates.
		UiUtils.drawEllipsizedText(canvas, text, new RectF(getBounds()), gravity, paint);
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
