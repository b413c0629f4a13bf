/*
 * Detects a downward drag that begins mostly vertically, and reports its start, each further step
 * and its end to a DragListener. Nothing is detected in TOP_TO_BOTTOM scroll mode or while the
 * reader is locked. DOWN stores a copy of the event and its time; MOVE starts a drag once the
 * finger is past the slop distance with a steep downward direction, and then reports the change
 * since the previous move; any other action ends an active drag. The drag state and the stored
 * DOWN copy persist across events and are cleared only in onReset.
 */
package com.syteria.reader.ui.reading.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.reading.PageScrollMode;
import com.syteria.reader.ui.reading.ReadingFeature;

/**
 * 下拉拖动的阅读手势
 */
public class DragGestureHandler extends ReadingItem {

    private final ReadingFeature reader;
    //认为拖动触发的开始滚动距离
    private int touchSlop;
    //上一次拖动点的x坐标
    private float startX;
    //上一次拖动点的y坐标
    private float startY;
    //正在滚动状态
    private boolean dragging = false;
    //按下的时间
    private long downTime = 0L;
    //收到MOVE事件的次数
    private int moveCount = 0;
    //DOWN事件
    private MotionEvent downEvent;
    private DragListener listener;

    /**
     * 拖动监听接口
     */
    public interface DragListener {
        /**
         * 拖动中回调
         */
        void onDrag(MotionEvent down, MotionEvent move, float diffX, float diffY);

        /**
         * 开始拖动回调
         */
        void onDragStart(MotionEvent down, MotionEvent move);

        /**
         * 拖动结束回调
         */
        void onDragEnd(MotionEvent down, MotionEvent up);
    }

    public DragGestureHandler(ReadingFeature reader, DragListener dragListener) {
        this.reader = reader;
        this.listener = dragListener;
    }

    @Override
    public void onTouch(View view, MotionEvent event, boolean enabled, TouchListener callback) {
        if (reader.getPageScrollMode() == PageScrollMode.TOP_TO_BOTTOM || reader.isLocked()) {
            setDetecting(false);
            return;
        }

        // Holds a squared threshold: slop*16*slop equals (4*slop) squared, matching the squared
        // distance tested below, so with a slop of 8 the value is 1024 and the finger must move
        // more than 32 units.
        touchSlop = getTouchSlop(view) * 16 * getTouchSlop(view);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                setDetecting(true);
                startX = event.getX();
                startY = event.getY();
                moveCount = 0;
                // The earlier copy is recycled before a new one is obtained, since a copy from
                // MotionEvent.obtain belongs to this item until recycled.
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                downTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                // A MOVE with no stored DOWN, for example after onReset, is ignored.
                if (downEvent == null) {
                    return;
                }

                // Only the first move is timed: if the finger rested longer than getTimeout()
                // before moving, this item gives up the gesture.
                if (moveCount == 0 && System.currentTimeMillis() - downTime > getTimeout()) {
                    setDetecting(false);
                    return;
                }

                moveCount++;
                //move的点坐标，与开始判定点坐标之间的差值
                float diffX = event.getX() - startX;
                float diffY = event.getY() - startY;

                //与按下点的横纵坐标间距
                int xLen = (int) (event.getX() - downEvent.getX());
                int yLen = (int) (event.getY() - downEvent.getY());
                // Once dragging, the slop test is bypassed so that small moves still reach onDrag.
                if ((xLen * xLen + yLen * yLen) > touchSlop || dragging) {
                    // With no listener nothing is reported and dragging never becomes true.
                    if (listener != null) {
                        if (dragging) {
                            // 重置起点，使传出的是与上一次位置的差值
                            listener.onDrag(downEvent, event, diffX, diffY);
                            startX = event.getX();
                            startY = event.getY();
                        } else {
                            // 如果垂直距离大于水平距离的1.42倍且往下拉，则认为可以拖动
                            if (Math.abs(diffX) * 1.42 < Math.abs(diffY) && diffY > 0) {
                                startX = event.getX();
                                startY = event.getY();
                                // Example: diffX 10 and diffY 20 give 14.2 < 20 with diffY > 0, so
                                // the drag starts; diffX 15 (21.3) or diffY -20 would stop
                                // detection instead.
                                dragging = true;
                                setCapturing(true);
                                listener.onDragStart(downEvent, event);
                            } else { //不符合条件的，认为不拖动
                                setDetecting(false);
                                return;
                            }
                        }
                    }
                }
                break;

            // Every action other than DOWN and MOVE lands here, including UP, CANCEL and pointer
            // changes; dragging itself stays true until onReset.
            default:
                if (listener != null) {
                    if (dragging && downEvent != null) {
                        listener.onDragEnd(downEvent, event);
                        setDetecting(false);
                        return;
                    }
                }
                break;
        }
        // Detection continues only while exactly one pointer is down.
        setDetecting(event.getPointerCount() == 1);
    }

    @Override
    public void onReset(View view, boolean enabled) {
        // Recycles the stored DOWN copy and clears all per-gesture state, so the next DOWN starts
        // without a drag.
        startX = 0;
        startY = 0;
        dragging = false;
        if (downEvent != null) {
            downEvent.recycle();
        }
        downEvent = null;
        moveCount = 0;
        downTime = 0;
    }
}
