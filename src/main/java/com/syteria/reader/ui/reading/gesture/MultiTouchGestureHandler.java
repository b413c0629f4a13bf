/*
 * Recognises a move made with more than one finger and forwards it to a MultiTouchListener: enter
 * on the first such move, onScroll with each later offset, and exit on the final ACTION_UP. Events
 * go through an AngleTracker whose slop and angle bounds are set again on each reset. The pinching
 * flag lasts until onReset.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.AngleTracker;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.general.UiUtils;

public class MultiTouchGestureHandler extends ReadingItem {


    //正在捏合状态
    private boolean pinching = false;

    private final AngleTracker pinchHelper = new AngleTracker();

    private MultiTouchListener listener = null;

    public MultiTouchGestureHandler(MultiTouchListener listener) {
        this.listener = listener;

    }


    @Override
    public void onTouch(View view, MotionEvent event, boolean enabled, TouchListener callback) {

        pinchHelper.touch(view, event, enabled, new AngleTracker.AngleListener() {

            @Override
            public void onTouchDown(View view, PointF origin) {

            }

            @Override
            public void onTouchMove(View view, PointF offset) {

            }

            @Override
            public void onTouchUp(View view, PointF position) {

            }

            @Override
            public void onMove(ReadingItem reading, View view, PointF position, PointF offset) {
                // The move that first sees a second pointer only enters; its own offset is not
                // scrolled.
                if (!pinching) {
                    if (event.getPointerCount() > 1) {
                        pinching = true;

                        setCapturing(true);
                        setHandled(true);

                        listener.enter();
                    }
                } else {
                    // After entering, offsets are forwarded even if the pointer count drops back
                    // to one.
                    listener.onScroll(offset.x, offset.y);
                }
            }
        });

        if (pinching) {
            switch (event.getActionMasked()) {
                // Lifting one of several fingers does not end the gesture; only the final
                // ACTION_UP calls exit.
                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_UP:
                    listener.exit();
                    break;
            }
        }

    }

    @Override
    public void onReset(View view, boolean enabled) {
        pinching = false;


        // The tracker is reset as enabled when this item is enabled or when the tracker was not
        // detecting.
        pinchHelper.reset(view, enabled || !pinchHelper.isDetecting());
        // The slop is taken from the view's context on every reset, after reset() has run.
        pinchHelper.setTouchSlop(UiUtils.getScaledTouchSlop(view.getContext()));
        // Sets the tracker's angle bounds to -30 and 30.
        pinchHelper.setMinAngle(-30.0F);
        pinchHelper.setMaxAngle(30.0F);

    }

    public static interface MultiTouchListener {

        void enter();

        void onScroll(float dx, float dy);

        void exit();
    }

}
