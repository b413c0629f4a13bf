/*
 * An image tool, blue-backed, that slides in from the side of its parent it sits nearer to, grows
 * when a dragged point comes near and passes a drop to its listener. Callers use it in order:
 * show, then hitTest on each move to set the hit flag, then dispatchDrop, which calls the listener
 * only when the last test hit. hide resets the flag.
 */
package com.syteria.reader.ui.general.expandable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.common.AnimationUtils2;
import com.syteria.util.CommonUtils;

public class ToolView extends ImageView {

    /**
     * move and dismiss come from dispatchDrop unchanged.
     */
    public interface HitListener {
        void onHit(Object o, Runnable move, Runnable dismiss);
    }

	private boolean hit = false;

    private final float hitScale;

    private HitListener listener;

    public ToolView(Context context) {
        super(context);
        setFocusable(false);
        setScaleType(ScaleType.CENTER_INSIDE);
        setBackgroundColor(Color.BLUE);
        // Scale reached while hit: 1.5 when ReaderEnvironment reports isHostEnabled, otherwise
        // 1.1.
        hitScale = ReaderEnvironment.getInstance().isHostEnabled() ? 1.5f : 1.1f;
    }

    public void setHitListener(HitListener listener) {
        this.listener = listener;
    }
    
    public void show() {
        setSelected(false);
        setVisibility(View.VISIBLE);
        slide(true);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
        slide(false);
        hit = false;
    }

    public boolean hitTest(Point point) {
        Rect rect = CommonUtils.getViewScreenRect(this);
        // Grows the target by 20 px each side: a view at (0,0,100,100) accepts points from
        // (-20,-20) to (119,119), since Rect.contains excludes the right and bottom edges.
        rect.set(rect.left - 20, rect.top - 20, rect.right + 20, rect.bottom + 20);
        if (rect.contains(point.x, point.y)) {
            setHit(true);
            return true;
        }
        setHit(false);
        return false;
    }

    public void dispatchDrop(Object o, Runnable move, Runnable dismiss) {
        if (listener != null && hit) {
            listener.onHit(o, move, dismiss);
        }
        // Cleared directly rather than through setHit, so no scale-back or deselect runs here.
        hit = false;
    }

    private void setHit(boolean hit) {
        // Only a change animates, so repeated hitTest calls during a move don't restart the scale.
        if (hit == this.hit)
            return;
        this.hit = hit;
        if (hit) {
            setSelected(true);
            AnimationUtils2.scaleAnimate(this, 1, hitScale, 1, hitScale, 100, true, null);
        } else {
            setSelected(false);
            AnimationUtils2.scaleAnimate(this, hitScale, 1, hitScale, 1, 100, true, null);
        }

    }

    private void slide(boolean show) {
        final View parent = (View) getParent();
        final int parentCenter = (parent.getRight() + parent.getLeft()) / 2;
        // -1 when the view's centre lies left of the parent's, so it slides out to and in from the
        // left by its own width over 300 ms; otherwise the right. The parent must be a View.
        final int dir = (getRight() + getLeft()) / 2 < parentCenter ? -1 : 1;
        if (show) {
            CommonUtils.startTranslateAnimation(this, dir * getWidth(), 0, 0, 0, 300, false, null);
        } else {
            CommonUtils.startTranslateAnimation(this, 0, dir * getWidth(), 0, 0, 300, false, null);
        }
    }

}
