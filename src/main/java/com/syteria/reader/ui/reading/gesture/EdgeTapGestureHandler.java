package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.MultiTapDetector;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.reading.DocPageView;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

import java.util.ArrayList;
import java.util.List;

public class EdgeTapGestureHandler extends ReadingItem {

    private final ReadingFeature reader;
    private final MultiTapDetector tapHelper = new MultiTapDetector();

    public EdgeTapGestureHandler(ReadingFeature reader) {
        this.reader = reader;
    }

    @Override
    protected void onReset(View view, boolean enabled) {
        // The helper is reset as enabled whenever it is no longer detecting, even if this handler
        // is disabled.
        tapHelper.reset(view, enabled || !tapHelper.isDetecting());
    }

    @Override
    protected void onTouch(final View view, MotionEvent event, boolean enabled, TouchListener callback) {
        if (!(callback instanceof EdgeTapListener)) {
            setDetecting(false);
            return;
        }

        final EdgeTapListener listener = (EdgeTapListener) callback;

        tapHelper.touch(view, event, enabled, new MultiTapDetector.MultiTapListener() {
            @Override
            public void onTouchDown(View view, PointF origin) {

            }

            @Override
            public void onTouchMove(View view, PointF position) {

            }

            @Override
            public void onMultiTap(ReadingItem reading, View view, PointF position, int count) {
                // 只响应视图中间三分之一的区域
                final RectF rect = new RectF(0, 0, view.getWidth(), view.getHeight());
                // Insetting by a third on each side leaves the centre third. On a 900x1500 view
                // that is x 300..600 and y 500..1000.
                rect.inset(rect.width() / 3, rect.height() / 3);
                // While the audio-text gesture is active, a centre tap on a paragraph-audio
                // hotspot does not fire the edge tap.
                if (reader.getFeaturesByClass(new Class[]{AudioTextGesture.class})[0].isActive()) {
                    if (rect.contains(position.x, position.y)) {
                        if (!isOnParaAudio(position)) {
                            listener.onEdgeTap();
                            // Finishing after one edge tap ends this gesture, so further taps in
                            // it are not reported.
                            finish();
                        }
                    }
                } else {
                    if (rect.contains(position.x, position.y)) {
                        listener.onEdgeTap();
                        finish();
                    }
                }
            }

            @Override
            public void onTouchUp(View view, PointF position) {

            }
        });
        // Detection continues only while both this handler and the tap helper are still detecting.
        setDetecting(isDetecting() && tapHelper.isDetecting());
    }

    /**
     * Sentence count comes from the page view under the point, but sentence info and bounds come
     * from the current page drawable. The items' bounds are overwritten on every call.
     */
    private boolean isOnParaAudio(PointF position) {
        DocPageView view = reader.getPageView((int) position.x, (int) position.y);
        if (view != null && view.isPageReady()) {
            int count = view.getPageDrawable().getSentenceCount();
            // With no sentences there is nothing to hit, so false.
            if (count < 1) return false;
            List<ParaAudioItem> paraAudios = new ArrayList<ParaAudioItem>();
            for (int i = 0; i < count; i++) {
                List<ParaAudioItem> sentenceParaAudios = reader.getPageDrawable().getParaAudioAt(i).items;
                if (sentenceParaAudios != null) {
                    for (int j = 0; j < sentenceParaAudios.size(); j++) {
                        sentenceParaAudios.get(j).bounds = reader.getPageDrawable().getRectForIndex(i, j);
                    }
                    paraAudios.addAll(sentenceParaAudios);
                }
            }
            for (ParaAudioItem paraAudio : paraAudios) {
                if (paraAudio.bounds.contains((int) position.x, (int) position.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static interface EdgeTapListener extends TouchListener {
        void onEdgeTap();
    }

}
