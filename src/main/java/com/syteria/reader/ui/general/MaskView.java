/*
 * Composites the background and children through the alpha of the foreground drawable and caches
 * the result in a view-sized bitmap. Bit flags in maskFlags tell the wrapped background (0x01),
 * the wrapped foreground (0x02) and drawChild (0x04) to skip drawing during a super.draw pass, so
 * draw can render the foreground alone into one bitmap and everything else into another. maskDirty
 * false means the cached bitmap must be rebuilt; drawable changes, resizes and child invalidations
 * clear it.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.syteria.reader.common.cache.BitmapCache;

/**
 * Uses the foreground drawable as an alpha mask over the background and
 * children.
 */
public class MaskView extends FrameLayout {
	private int maskFlags = 0;
	private boolean maskDirty = false;
	private Bitmap maskBitmap = null;
	private Drawable foregroundDrawable;
	private Drawable backgroundDrawable;

	public MaskView(Context context) {
		this(context, null);
	}

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setWillNotCacheDrawing(false);
	}

	@Override
	public void draw(Canvas canvas) {
		if (foregroundDrawable == null) {
			super.draw(canvas);
			return;
		}

		// A size change discards the cached bitmap and forces a rebuild.
		if (maskBitmap == null || maskBitmap.getWidth() != getWidth()
				|| maskBitmap.getHeight() != getHeight()) {
			recycleMaskBitmap();
			maskBitmap = BitmapCache.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			maskDirty = false;
		}

		if (!maskDirty) {
			Bitmap myBitmap = BitmapCache.createBitmap(
					maskBitmap.getWidth(), maskBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas myCanvas = new Canvas(myBitmap);
			// Flags 0x01 and 0x04 hide the background and children, leaving only the foreground:
			// the mask.
			drawWithFlag5(myCanvas);

			Paint paint = UiUtils.paintPool.obtain();
			Canvas maskCanvas = new Canvas(maskBitmap);
			drawMaskSource(maskCanvas);
			// DST_IN keeps the content already drawn, scaled by the mask's alpha, so pixels under
			// a transparent foreground vanish.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			maskCanvas.drawBitmap(myBitmap, 0, 0, paint);

			if (!isInEditMode())
				myBitmap.recycle();

			maskDirty = true;
			UiUtils.paintPool.release(paint);
		}
		// Later frames reuse the cached composite until something clears maskDirty.
		canvas.drawBitmap(maskBitmap, 0, 0, null);
	}

	@Override
	public Drawable getBackground() {
		return backgroundDrawable;
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable d) {
		if (backgroundDrawable == d)
			return;
		backgroundDrawable = d;
		maskDirty = false;

		// The zero-inset wrapper only adds the flag check; getBackground still returns the
		// unwrapped drawable.
		super.setBackgroundDrawable(new InsetDrawable(backgroundDrawable, 0) {
			@Override
			public void draw(Canvas canvas) {
				if ((maskFlags & 0x01) == 0x01)
					return;
				super.draw(canvas);
			}
		});
	}

	@Override
	public void setForeground(Drawable drawable) {
		if (foregroundDrawable == drawable)
			return;
		foregroundDrawable = drawable;
		maskDirty = false;

		super.setForeground(new InsetDrawable(foregroundDrawable, 0) {
			@Override
			public void draw(Canvas canvas) {
				if ((maskFlags & 0x02) == 0x02)
					return;
				super.draw(canvas);
			}
		});
	}

	@Override
	public Drawable getForeground() {
		return foregroundDrawable;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if ((maskFlags & 0x04) == 0x04)
			return false;
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public ViewParent invalidateChildInParent(final int[] location,
			final Rect dirty) {
		// A child redraw invalidates the composite, since the cached bitmap would otherwise show
		// stale children.
		maskDirty = false;
		invalidate(dirty);
		return super.invalidateChildInParent(location, dirty);
	}

	private void drawWithFlag5(Canvas canvas) {
		maskFlags |= 0x05;
		super.draw(canvas);
		maskFlags &= ~0x05;
	}

	private void drawMaskSource(final Canvas canvas) {
		maskFlags |= 0x02;
		super.draw(canvas);
		maskFlags &= ~0x02;
	}

	private void recycleMaskBitmap() {
		if (maskBitmap == null)
			return;
		maskBitmap.recycle();
		maskBitmap = null;
	}
}
