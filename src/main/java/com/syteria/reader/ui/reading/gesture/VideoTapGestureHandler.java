/*
 * Reports a single tap on a video line of the page to a VideoTapListener, with the video's info,
 * its margin rect and the line index. Events go to a DragHandler whose onSingleTap maps the point
 * to a line of the current PageDrawable and, on a hit, marks the event handled and completed.
 * Nothing is tested unless the callback is a VideoTapListener and the reader has flag 1.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ui.reading.ReadingFeature;

public class VideoTapGestureHandler extends ReadingItem {

    private final ReadingFeature reader;
    private final DragHandler panHelper = new DragHandler();

    public VideoTapGestureHandler(ReadingFeature reader) {
        this.reader = reader;
    }

    @Override
    protected void onReset(View view, boolean enabled) {
        panHelper.reset(view, enabled);
    }

    @Override
    protected void onTouch(final View view, MotionEvent event, boolean enabled, TouchListener callback) {
        if (!(callback instanceof VideoTapListener)) {
            // Without a VideoTapListener there is nowhere to report the tap, so this item stops
            // detecting for the gesture.
            setDetecting(false);
            return;
        }

        final VideoTapListener listener = (VideoTapListener) callback;

        // 如果不是选择模式，则跳过后续处理
        if (!reader.hasFlag(1)) {
            // This return leaves the detecting state as it is.
            return;
        }

        panHelper.touch(view, event, enabled, new DragHandler.DragListener() {
            @Override
            public void onSingleTap(ReadingItem reading, View view, PointF position) {
                // Rounds to the nearest value, so 12.5 becomes 13, unlike the truncating cast in
                // ContentSelectHandler.
                Point point = new Point(Math.round(position.x), Math.round(position.y));
                int lineIndex = reader.getPageDrawable().getLineIndexAt(point);
                // There is no lock check here; a negative index means no video line, and the tap
                // is then left unhandled.
                if (lineIndex >= 0) {
                    // The drawable is fetched again for each lookup rather than held in a local.
                    QzVideoInfo videoInfo = reader.getPageDrawable().getVideoInfo(lineIndex);
                    Rect rect = reader.getPageDrawable().getMarginRect(lineIndex);
                    listener.onVideoTap(videoInfo, rect, lineIndex);
                    setHandled(true);
                    // The tap is the video's: the later items (page turning taps) see it as taken.
                    setCompleted(true);
                }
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
    }

    /**
     * 单击视频的监听接口
     */
    public static interface VideoTapListener extends TouchListener {

        void onVideoTap(QzVideoInfo videoInfo, Rect rect, int lineIndex);

    }
}
