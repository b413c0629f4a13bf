/*
 * Stacks its children vertically, each exactly the size of this view, and lets the user drag the
 * stack up and down. When the finger lifts, a Scroller animates the scroll back into the range
 * from zero to this view's height minus its parent's height, and computeScroll applies each
 * animation step.
 */
package com.syteria.reader.ui.reading.exam.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class VerticalView extends FrameLayout {

    private Context context;
    private int lastTouchY;
    private float currentTouchY;
    private Scroller scroller;

    public VerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        scroller = new Scroller(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is placed b pixels below the previous one, so with b = 800 two children span
        // 0–800 and 800–1600.
        final int count = getChildCount();
        int childTop = 0;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            int childBottom = childTop + b;
            v.layout(l, childTop, r, childBottom);
            childTop = childBottom;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthSpec = MeasureSpec.getSize(widthMeasureSpec);
        int childHeightSpec = MeasureSpec.getSize(heightMeasureSpec);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Every child is forced to exactly this view's own size, whatever its layout params
            // ask for.
            v.measure(MeasureSpec.makeMeasureSpec(childWidthSpec, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeightSpec, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(childWidthSpec, childHeightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This is the upper scroll limit, and the parent must be a FrameLayout or the cast fails.
        // For a 1000 px view in a 600 px parent, max is 400.
        int max = getHeight() - ((FrameLayout) getParent()).getHeight();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running spring-back, so the drag continues from the
                // current position.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchY = (int) ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                currentTouchY = ev.getY();
                // When the finger moves up, lastTouchY minus currentTouchY is positive, and the
                // content scrolls up by the same number of pixels.
                scrollBy(0,(int)(lastTouchY - currentTouchY));
                invalidate();
                lastTouchY = (int) currentTouchY;
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                View v = getChildAt(getChildCount() - 1);
                if (getScrollY() < 0) {
                    scroller.startScroll(0, getScrollY(), 0, -getScrollY());
                }
                // Past the end, for example at scrollY 460 with max 400, the animation moves by
                // -60 back to 400.
                if (getScrollY() > max) {
                    scroller.startScroll(0, getScrollY(), 0, max - getScrollY());
                }
                invalidate();
                break;

        }
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
        }
    }
}
