/*
 * Animation value made of a translation vector, a rotation in degrees, x and y scale, and an alpha
 * that is passed to AnimationValue. toMatrix builds a 4x4 matrix by translating, then rotating
 * about the negative z axis, then scaling. A point is therefore scaled first, rotated next and
 * moved last.
 */
package com.syteria.reader.ui.general;

import android.opengl.Matrix;

/**
 * All the transformations composed of a translation, rotation and scale and
 * transparency value.
 */
public class Transform extends AnimationValue {

    private final float[] translation;

    private final float rotation;

    private final float scaleX;

    private final float scaleY;

    /**
     * The no-argument form is the identity: zero translation, no rotation, unit scale and alpha 1.
     */
    public Transform() {
        this(new float[] {
                0, 0, 0
        }, 0);
    }

    public Transform(float[] translation, float rotation) {
        this(translation, rotation, 1, 1);
    }

    public Transform(float[] translation, float rotation, float scaleX,
            float scaleY) {
        this(translation, rotation, scaleX, scaleY, 1);
    }

    public Transform(float[] translation, float rotation, float scaleX,
            float scaleY, float alpha) {
        super(alpha);
        // The translation is cloned, so later changes to the caller's array do not move this
        // transform.
        this.translation = translation.clone();
        this.rotation = rotation;

        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float[] getTranslation() {
        return translation;
    }

    public float getRotation() {
        return rotation;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    @Override
    public float[] toMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, translation[0], translation[1], translation[2]);
        // Rotating about (0, 0, -1) by a positive angle equals rotating about +z by the negative
        // angle.
        Matrix.rotateM(m, 0, rotation, 0, 0, -1);
        Matrix.scaleM(m, 0, scaleX, scaleY, 1);
        return m;
    }
}
