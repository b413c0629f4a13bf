/*
 * Shows a coupon as a bookshelf item that cannot be dragged or dropped on, whose center is a
 * ValueView with a number inflated from a layout. getCenterView builds the center lazily.
 * setCouponValue writes into valueView without a null check, so getCenterView must run first.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.ui.general.drag.DropTarget;

public class CouponView extends BookshelfItemView {
    private FrameLayout centerView;
    private ValueView valueView;

    public CouponView(Context context) {
        super(context);
        setItemName(getResources().getString(R.string.bookshelf__coupon_view__coupon));
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public boolean isDropAllowed() {
        return false;
    }

    @Override
    public boolean isDragging() {
        return false;
    }

    @Override
    public boolean isCountBadgeShown() {
        return false;
    }

    @Override
    public View getCenterView() {
        if (centerView == null) {
            centerView = new FrameLayout(getContext());
            Rect rect = getShadowRect();
            centerView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            valueView = new ValueView(getContext());
            centerView.addView(valueView);
        }
        return centerView;
    }

    public void setCouponValue(int value) {
        valueView.setValue(value);
    }

    @Override
    public Rect getRectFor(DropTarget dropTarget) {
        // No drop rect, since isDropAllowed is always false.
        return null;
    }

    /**
     * Holds the inflated coupon layout and keeps it at a fixed aspect ratio.
     */
    private class ValueView extends FrameLayout {
        private TextView valueText;

        public ValueView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.bookshelf__coupon_view, this, true);
            valueText = (TextView) findViewById(R.id.bookshelf__coupon_view__coupon_value);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is forced to 1.33 times the given width, rounded; for example, 150 px wide
            // gives 200 (199.5 rounded). Both specs are EXACTLY, so the parent's height spec is
            // ignored.
            int height = Math.round(width * 1.33f);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        public void setValue(int value) {
            // Concatenating with an empty string turns the int into its decimal text. This selects
            // the CharSequence overload rather than setText with a resource id.
            valueText.setText("" + value);
        }
    }
}
