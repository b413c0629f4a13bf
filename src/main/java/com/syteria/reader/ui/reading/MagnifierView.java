/*
 * Draws a copy of a lens-sized region of a source view, centred on the focus point, inside a
 * magnifier frame bitmap placed at an origin point. The region is drawn into an off-screen buffer,
 * cut to shape with a mask bitmap, covered with the frame, and then drawn above the origin, or
 * below it with the frame flipped when there is no room above. setSourceView and setPoints must be
 * called before anything is drawn.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.common.cache.BitmapCache;

public class MagnifierView extends View {

	private final Bitmap magnifier;
	private final Bitmap mask;
	/**
	 * Off-screen bitmap the size of the frame, reused on every draw through the canvas field.
	 */
	private final Bitmap buffer;
	private final int lensWidth;
	private final int lensHeight;
	private final Canvas canvas;
	private final Paint paint;
	private Point focus;
	private Point origin;
	private View sourceView;

	public MagnifierView(Context context) {
		super(context);
		magnifier = BitmapCache.decodeResource(getContext(), R.drawable.reading__shared__magnifier);
		mask = BitmapCache.decodeResource(getContext(), R.drawable.reading__shared__magnifier_mask);
		buffer = BitmapCache.createBitmap(magnifier.getWidth(), magnifier.getHeight(), Bitmap.Config.ARGB_8888);
		lensWidth = DensityUtil.dp2px(getContext(), 115);
		lensHeight = DensityUtil.dp2px(getContext(), 100);
		canvas = new Canvas(buffer);
		paint = new Paint();
		// DST_IN keeps the buffer's pixels only where the mask is opaque, which cuts the copied
		// content to the lens shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}
	
	public void setPoints(Point focusPoint, Point originPoint) {
		focus = focusPoint;
		origin = originPoint;
	}
	
	public void setSourceView(View sourceView) {
		if (sourceView == null) {
			return;
		}
		this.sourceView = sourceView;
	}
	
	@Override
	protected void onDraw(Canvas originCanvas)
	{
		super.onDraw(originCanvas);
		if (sourceView == null || origin == null)
			return;
			
		// Clamped so the lens region stays inside the source view. With a 115 px lens and focus.x
		// 30, 30 − 57 = −27 becomes 0.
		final int lensLeft = Math.max(0,
				Math.min(focus.x - lensWidth / 2, sourceView.getWidth() - lensWidth));
		final int lensTop = Math.max(0,
				Math.min(focus.y - lensHeight / 2, sourceView.getHeight() - lensHeight));
		
		// flip the magnifier below the origin when there is no room above it
		boolean toBottom = origin.y - magnifier.getHeight() >= 0 ? false : true;
		
		final int left = Math.max(
				0,
				Math.min(origin.x - magnifier.getWidth() / 2,
						sourceView.getWidth() - magnifier.getWidth()));
		final int top = toBottom ? origin.y : origin.y - magnifier.getHeight();
		
		buffer.eraseColor(Color.TRANSPARENT);
		// zoom image
		canvas.save();
		// Centres the lens region inside the frame bitmap, then shifts the source so that the
		// lens's top-left corner lands there.
		canvas.translate((magnifier.getWidth() - lensWidth) / 2,
				(magnifier.getHeight() - lensHeight) / 2);
		canvas.translate(-lensLeft, -lensTop);
		sourceView.draw(canvas);
		canvas.translate(lensLeft, lensTop);
		canvas.restore();

		canvas.save();
		// Only the mask and frame are flipped; the copied content stays upright because it was
		// drawn before this transform.
		if (toBottom) {
			canvas.translate(0, magnifier.getHeight());
			canvas.scale(1, -1);
		}
		canvas.drawBitmap(mask, 0, 0, paint);
		canvas.drawBitmap(magnifier, 0, 0, null);
		canvas.restore();
		
		originCanvas.drawBitmap(buffer, left, top, null);
	}

}
