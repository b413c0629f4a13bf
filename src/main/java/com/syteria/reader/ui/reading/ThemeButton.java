/*
 * Draws a reading theme's background drawable as a round swatch and, while selected, strokes a
 * ring over the swatch's edge. The swatch is a fixed size plus padding, and padding only moves the
 * circle inward. Selecting or deselecting redraws at once, so the ring follows the state without
 * another call.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.syteria.core.ui.DensityUtil;

/**
 * A round swatch of a reading theme's page background; selected, it gets a ring around it.
 */
public class ThemeButton extends View {
	private final Drawable background;
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;

	public ThemeButton(Context context, Drawable background) {
		super(context);
		this.background = background;
		size = DensityUtil.dip2px(context, 36);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(DensityUtil.dip2px(context, 2));
		ring.setColor(Color.rgb(0xF5, 0x7C, 0x00));
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored: the result is always the 36dp swatch plus
		// padding.
		setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		// Saving and restoring limits the circular clip to the drawable, so the ring below is not
		// clipped.
		int save = canvas.save();
		android.graphics.Path clip = new android.graphics.Path();
		clip.addCircle(left + size / 2f, top + size / 2f, size / 2f, android.graphics.Path.Direction.CW);
		canvas.clipPath(clip);
		background.setBounds(left, top, left + size, top + size);
		background.draw(canvas);
		canvas.restoreToCount(save);
		if (isSelected()) {
			// The radius is shrunk by half the stroke so the ring stays inside the swatch: a 36px
			// swatch with a 2px stroke gets radius 17, covering 16 to 18px from the centre.
			canvas.drawCircle(left + size / 2f, top + size / 2f, size / 2f - ring.getStrokeWidth() / 2, ring);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		invalidate();
	}
}
