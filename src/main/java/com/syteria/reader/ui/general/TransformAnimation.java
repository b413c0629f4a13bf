/*
 * Transition between two Transform values whose computeValue blends each component from start to
 * end by the transition's progress. Translation x and y, rotation, scale x, scale y and alpha each
 * look up their own Interpolator, and a null one falls back to the transition's interpolator;
 * nothing here assigns these fields, so every channel uses the fallback. The z translation is
 * copied from the start, and alpha is clamped to 0..1. The constructors that take no start pass
 * null in its place.
 */
package com.syteria.reader.ui.general;

import android.view.animation.Interpolator;

/**
 * Animation between two transforms: translation (x and y), rotation, scale and
 * alpha.
 */
public class TransformAnimation extends Transition {

    private Interpolator translationInterpolator = null;

    private Interpolator rotationInterpolator = null;

    private Interpolator scaleXInterpolator = null;

    private Interpolator scaleYInterpolator = null;

    private Interpolator alphaInterpolator = null;

    public TransformAnimation(Transform start, Transform end, long mstime,
            TransitionListener listener) {
        super(start, end, mstime, listener);
    }

    public TransformAnimation(Transform end, long mstime) {
        this(null, end, mstime, null);
    }

    public TransformAnimation(Transform end, long mstime,
            TransitionListener listener) {
        this(null, end, mstime, listener);
    }

    @Override
    public AnimationValue computeValue() {
        return interpolate();
    }

    public Transform interpolate() {
        // The raw progress is shaped separately for each channel by that channel's interpolator.
        float progress = getProgress();
        Transform start = (Transform) getStart();
        Transform end = (Transform) getEnd();
        // Each channel is start + (end - start) * eased progress; x going from 0 to 100 at an
        // eased 0.25 gives 25.
        float[] translation = new float[] {
                start.getTranslation()[0]
                        + (end.getTranslation()[0] - start.getTranslation()[0])
                        * applyInterpolator(progress, getTranslationInterpolator()),

                start.getTranslation()[1]
                        + (end.getTranslation()[1] - start.getTranslation()[1])
                        * applyInterpolator(progress, getTranslationInterpolator()),

                start.getTranslation()[2]
        };
        float rotation = start.getRotation()
                + (end.getRotation() - start.getRotation())
                * applyInterpolator(progress, getRotationInterpolator());
        float scaleX = start.getScaleX()
                + (end.getScaleX() - start.getScaleX())
                * applyInterpolator(progress, getScaleXInterpolator());
        float scaleY = start.getScaleY()
                + (end.getScaleY() - start.getScaleY())
                * applyInterpolator(progress, getScaleYInterpolator());
        float alpha = start.getAlpha()
                + (end.getAlpha() - start.getAlpha())
                * applyInterpolator(progress, getAlphaInterpolator());
        // Interpolators that overshoot can push the blend past the ends; an eased 1.2 from alpha 0
        // to 1 gives 1.2, which is clamped to 1.
        alpha = Math.max(0, Math.min(alpha, 1)); // alpha bounds enforced
        return new Transform(translation, rotation, scaleX, scaleY, alpha);
    }

    private Interpolator getTranslationInterpolator() {
        // A null interpolator means the transition's own interpolator is used.
        return translationInterpolator == null ? getInterpolator() : translationInterpolator;
    }

    private Interpolator getRotationInterpolator() {
        return rotationInterpolator == null ? getInterpolator() : rotationInterpolator;
    }

    private Interpolator getScaleXInterpolator() {
        return scaleXInterpolator == null ? getInterpolator() : scaleXInterpolator;
    }

    private Interpolator getScaleYInterpolator() {
        return scaleYInterpolator == null ? getInterpolator() : scaleYInterpolator;
    }

    private Interpolator getAlphaInterpolator() {
        return alphaInterpolator == null ? getInterpolator() : alphaInterpolator;
    }
}
