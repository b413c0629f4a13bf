/*
 * Feeds every touch event to both a DragHandler for single taps and a ScaleDetector for scale
 * gestures, passing their results to a ZoomListener. A tap is marked handled only when onTap
 * returns true, while each scale step is marked handled. Unlike the other gesture items here, it
 * ignores the callback argument and has no reader or flag check.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.core.ui.ScaleDetector;

/**
 * 缩放的手势处理
 */
public class ZoomGestureHandler extends ReadingItem {

    private ZoomListener listener;

    private ScaleDetector scaleHelper = new ScaleDetector();
    private DragHandler panHelper = new DragHandler();

    /**
     * 构造函数
     *
     * @param listener 缩放与单击监听
     */
    public ZoomGestureHandler(ZoomListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReset(View view, boolean enabled) {
        // Both helpers are reset together because both receive every event.
        panHelper.reset(view, enabled);
        scaleHelper.reset(view, enabled);
    }

    @Override
    protected void onTouch(View view, MotionEvent event, boolean enabled, TouchListener callback) {
        // The drag helper sees each event first, so if the scale helper then reports a scale, its
        // setHandled(true) comes after any value set from onTap.
        panHelper.touch(view, event, enabled, new DragHandler.DragListener() {
            @Override
            public void onSingleTap(ReadingItem reading, View view, PointF position) {
                // onTap's return value decides the handled state; false marks the event not
                // handled.
                setHandled(listener.onTap(view, position));
            }

            @Override
            public void onTouchDown(View view, PointF origin) {

            }

            @Override
            public void onTouchMove(View view, PointF offset) {

            }

            @Override
            public void onTouchUp(View view, PointF position) {

            }
        });

        scaleHelper.touch(view, event, enabled, new ScaleDetector.ScaleListener() {
            @Override
            public void onTouchDown(View view, PointF origin) {

            }

            @Override
            public void onTouchMove(View view, PointF focus) {

            }

            @Override
            public void onTouchUp(View view, PointF origin) {

            }

            @Override
            public void onScale(ReadingItem reading, View view, PointF focus, float factor) {
                // The focus point and factor are passed through unchanged.
                listener.onZoom(view, focus, factor);
                setHandled(true);
            }
        });
    }

    /**
     * 缩放和单击的监听接口
     */
    public static interface ZoomListener {

        public boolean onTap(View view, PointF position);

        public void onZoom(View view, PointF focus, float factor);
    }
}
