package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.reader.ui.general.drag.DropTarget;

/**
 * The "+" tile at the end of the shelf: a tap scans the device for books. Like a coupon it takes
 * no part in dragging.
 */
public class AddBookView extends BookshelfItemView {
    private FrameLayout centerView;

    public AddBookView(Context context) {
        super(context);
        setItemName("");
    }

    @Override
    public View getCenterView() {
        if (centerView == null) {
            centerView = new FrameLayout(getContext());
            Rect rect = getShadowRect();
            centerView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(R.drawable.bookshelf__shelf_item_view_icon);
            centerView.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return centerView;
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
    public Rect getRectFor(DropTarget dropTarget) {
        return null;
    }
}
