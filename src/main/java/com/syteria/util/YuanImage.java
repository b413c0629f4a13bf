/*
 * An ImageView whose drawing is clipped to a rounded rectangle. draw fills an offscreen layer with
 * an opaque white round rect, then renders the image in a nested layer composited with SRC_IN, so
 * image pixels stay only where the shape is. onLayout keeps bounds equal to the view's size, and
 * the corner radius starts at 100 scaled by display density.
 */
package com.syteria.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * 用来控制展示圆角带背景的图片
 */
public class YuanImage extends ImageView
{
    public YuanImage(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        initPaints();
    }

    public YuanImage(Context ctx)
    {
        super(ctx);
        initPaints();
    }

    private void initPaints()
    {
        this.imagePaint.setAntiAlias(true);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.shapePaint.setAntiAlias(true);
        shapePaint.setColor(0xffffffff);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Only the default radius is scaled by density; setRectAdius stores its argument as given,
        // in pixels.
        radius = radius * dm.density;
    }

    public void setRectAdius(float radius)
    {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        this.bounds.set(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The first restore merges the image layer into the shape layer through SRC_IN, cutting it
        // to the round rect. The second restore draws the result onto the canvas, so both saves
        // must stay paired in this order.
        canvas.saveLayer(this.bounds, this.shapePaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawRoundRect(bounds, radius, radius, shapePaint);

        canvas.saveLayer(this.bounds, imagePaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        super.draw(canvas);
        canvas.restore();
        canvas.restore();
    }

    private final RectF bounds = new RectF();
    private float radius = 100f;
    private final Paint imagePaint = new Paint();
    private final Paint shapePaint = new Paint();
}
