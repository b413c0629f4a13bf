/*
 * Turns a single tap on the reading page into a selection of the page element under it, reported
 * through the caller's SelectListener. Each touch event is passed to a TapHandler, whose onTap
 * callback tests the tap point against three kinds of hit regions of the current PageDrawable in a
 * fixed order. The first match is reported with its rect and marks the event handled and captured.
 * Nothing is tested unless the callback is a SelectListener and the reader has flag 1.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.ReadingItem;
import com.syteria.core.ui.TapHandler;
import com.syteria.reader.domain.book.BitmapItem;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.ImageItem;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.ui.reading.ReadingFeature;

/**
 * 内容选择的手势处理
 */
public class ContentSelectHandler extends ReadingItem {
    /**
     * Kept across events and cleared only through onReset, so its state spans a whole gesture.
     */
    private final TapHandler tapHelper = new TapHandler();
    private final ReadingFeature reader;

    /**
     * 构造函数
     *
     * @param reader 阅读模块
     */
    public ContentSelectHandler(ReadingFeature reader) {
        this.reader = reader;
    }

    @Override
    protected void onReset(View view, boolean enabled) {
        tapHelper.reset(view, enabled);
    }

    @Override
    protected void onTouch(View view, final MotionEvent event, boolean enabled, TouchListener callback) {
        // 如果没有 SelectListener，则跳过后续处理
        if (!(callback instanceof SelectListener)) {
            // Without a SelectListener there is nowhere to report a selection, so this item stops
            // detecting for the rest of the gesture.
            setDetecting(false);
            return;
        }

        final SelectListener listener = (SelectListener) callback;

        // 如果不是选择模式，则跳过后续处理
        if (!reader.hasFlag(1)) {
            // Unlike the listener check above, this return leaves the detecting state as it is.
            return;
        }

        tapHelper.touch(view, event, enabled, new TapHandler.TapListener() {
            @Override
            public void onTouchDown(View view, PointF position) {

            }

            @Override
            public void onTouchUp(View view, PointF position) {

            }

            @Override
            public void onTouchMove(View view, PointF position) {

            }

            @Override
            public void onTap(View view, PointF position) {
                PageDrawable pageDrawable = reader.getPageDrawable();
                // The casts truncate, so a tap at 12.9 is tested as 12.
                Point point = new Point((int)position.x, (int)position.y);

                // A negative anchor means no text run lies under the point, and the page-index
                // test below runs next.
                int anchor = pageDrawable.getAnchorAt(point);
                if (anchor >= 0) {
                    GalleryData textRun = pageDrawable.getTextRun(anchor);
                    Rect anchorRect = pageDrawable.getBlockRect(anchor);

                    // 点击区域换算到页面坐标
                    Rect clickRect = new Rect(textRun.getImageBoundary());
                    // The image boundary is relative to its block, so it is moved by the block's
                    // top-left: a boundary of (10,10)-(50,30) in a block at (100,200) becomes
                    // (110,210)-(150,230).
                    clickRect.offset(anchorRect.left, anchorRect.top);

                    // A tap inside the block but outside its image falls through to the two tests
                    // below.
                    if (clickRect.contains((int)position.x, (int)position.y)) {
                        // Reports the run's active cell, not a cell chosen by the tap position;
                        // this first case is not blocked by isLocked.
                        listener.onSelect(textRun.getCell(textRun.getActiveCell()), clickRect);
                        setHandled(true);
                        setCapturing(true);
                        return;
                    }
                }

                // Second test, reached only when the text-run test found nothing.
                int poemIndex = pageDrawable.getPageIndexAt(point);
                if (poemIndex >= 0) {
                    ImageItem illustrationPage = pageDrawable.getLinkAt(poemIndex);

                    Rect rect = pageDrawable.getImageRect(poemIndex);
                    // When locked this hit is ignored and the word test below still runs.
                    if (!reader.isLocked()) {
                        listener.onSelect(illustrationPage, rect);
                        setHandled(true);
                        setCapturing(true);
                        return;
                    }
                }

                // Last test, so no return is needed after a match.
                int span = pageDrawable.getWordIndexAt(point);
                if (span >= 0) {
                    BitmapItem spanItem = pageDrawable.getImageAt(span);
                    Rect spanRect = pageDrawable.getFootnoteRect(span);

                    if (!reader.isLocked()) {
                        listener.onSelect(spanItem, spanRect);
                        setHandled(true);
                        setCapturing(true);
                    }
                }
            }
        });
    }

    /**
     * 内容选择的监听接口
     */
    public static interface SelectListener extends TouchListener {

        void onSelect(PageItem element, Rect rect);

    }

}
