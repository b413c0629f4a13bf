/*
 * Tab bar with a coloured middle divider and an indicator drawable that strokes a top border and a
 * bottom border with a triangular notch. Both take their colour from borderColor, which starts at
 * 0 and is changed with setBorderColor.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.syteria.core.ui.TabBarView;
import com.syteria.reader.ui.general.VerticalLineDrawable;
import com.syteria.util.CommonUtils;

public class NavigationTabBarView extends TabBarView {

    private int borderColor = 0;
    /**
     * Built from borderColor while it is still 0; later colours reach it only through
     * setBorderColor.
     */
    private final VerticalLineDrawable dividerDrawable = new VerticalLineDrawable(borderColor);

    public NavigationTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMiddleDividerDrawable(dividerDrawable);
        setDividerScaleType(ImageView.ScaleType.CENTER);
        setIndicatorGravity(Gravity.FILL);
        // top border plus a bottom border with a notch under the selected tab
        setIndicatorDrawable(new Drawable() {
            private Paint paint = new Paint();
            private Path path = new Path();

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int paddingLeft = getPaddingLeft();
                int paddingRight = getPaddingRight();
                // The notch is centred on the indicator's bounds, while both horizontal lines span
                // the whole view width minus padding.
                float x = bounds.centerX();
                // The notch rises 10 dp above the bottom line and is 20 dp wide at its base.
                float top = bounds.bottom - CommonUtils.dp2px(getContext(), 10);
                float bottom = bounds.bottom - 1;
                path.reset();
                path.moveTo(paddingLeft, 0);
                path.lineTo(getWidth() - paddingRight, 0);
                path.moveTo(paddingLeft, bottom);
                path.lineTo(x - CommonUtils.dp2px(getContext(), 10), bottom);
                path.lineTo(x, top);
                path.lineTo(x + CommonUtils.dp2px(getContext(), 10),
                        bottom);
                path.lineTo(getWidth() - paddingRight, bottom);
                // The colour is read at every draw, so setBorderColor's invalidate is enough to
                // repaint the border.
                paint.setColor(borderColor);
                paint.setAntiAlias(true);
                // A stroke width of 0 draws hairline strokes one pixel wide at any scale.
                paint.setStrokeWidth(0);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }

            @Override
            public int getIntrinsicHeight() {
                return 1;
            }

            @Override
            public int getMinimumHeight() {
                return 1;
            }
        });
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        dividerDrawable.setColor(this.borderColor);
        invalidate();
    }

}
