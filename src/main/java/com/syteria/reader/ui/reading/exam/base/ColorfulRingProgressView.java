/*
 * Shows a percentage as a ring. A grey full circle is the track, and a green round-capped arc is
 * drawn over it, starting at the top and sweeping clockwise. Changing the stroke width or the
 * percent redraws the ring.
 */
package com.syteria.reader.ui.reading.exam.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top to the given percent: a grey track with a coloured arc
 * over it.
 */
public class ColorfulRingProgressView extends View {
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int percent = 0;

	public ColorfulRingProgressView(Context context) {
		this(context, null);
	}

	public ColorfulRingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		track.setStyle(Paint.Style.STROKE);
		track.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
		arc.setStyle(Paint.Style.STROKE);
		arc.setStrokeCap(Paint.Cap.ROUND);
		arc.setColor(Color.rgb(0x43, 0xA0, 0x47));
		setStrokeWidth(20);
	}

	public void setStrokeWidth(float width) {
		track.setStrokeWidth(width);
		arc.setStrokeWidth(width);
		invalidate();
	}

	public void setPercent(int percent) {
		// Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0.
		this.percent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by half the stroke so the stroke stays inside the padded area rather
		// than being cut at the edges.
		float inset = track.getStrokeWidth() / 2;
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawArc(oval, 0, 360, false, track);
		// Android measures 0 degrees at three o'clock, so -90 starts the arc at the top. At 25
		// percent the sweep is 360 * 25 / 100 = 90 degrees, ending at the right.
		canvas.drawArc(oval, -90, 360f * percent / 100, false, arc);
	}
}
