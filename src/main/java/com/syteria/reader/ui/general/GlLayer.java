package com.syteria.reader.ui.general;

import android.opengl.Matrix;

/**
 * Base class for a layer drawn by a {@link GlView}, with its own model and
 * transform matrices and alpha.
 */
public abstract class GlLayer {

    private boolean attached;

    private float[] modelMatrix;

    private float[] transformMatrix;

    private float alpha;

    public GlLayer() {
        this.attached = false;
        this.modelMatrix = new float[16];
        this.transformMatrix = new float[16];
        this.alpha = 1;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(transformMatrix, 0);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    /**
     * Returns the live array, so writes to it change this layer's matrix directly.
     */
    public float[] getModelMatrix() {
        return modelMatrix;
    }

    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public void setTransformMatrix(float[] matrix) {
        // Takes a copy, so later edits to the caller's array do not reach the layer.
        transformMatrix = matrix.clone();
    }

    /*
     * Lifecycle control
     */

    public boolean isAttached() {
        return attached;
    }

    /**
     * Store a copy of the model matrix, load the layer and mark it as attached.
     */
    protected void attach(float[] modelMatrix) {
        this.modelMatrix = modelMatrix.clone();
        onAttach();
        // Set only after onAttach returns, so isAttached() is still false inside onAttach. If
        // onAttach throws, the layer stays detached.
        attached = true;
    }

    /**
     * Unload the layer and mark it as detached.
     */
    protected void detach() {
        onDetach();
        // Cleared after onDetach, so isAttached() is still true inside onDetach.
        attached = false;
    }

    /**
     * Render what the layer has to draw. Does nothing unless the layer is
     * attached.
     */
    protected void render() {
        // The assert runs only when assertions are enabled. Otherwise a detached layer silently
        // draws nothing.
        assert (attached);
        if (!attached) {
            return;
        }
        onDraw();
    }

    /**
     * Subclass upcall: See {@link #attach(float[])}.
     */
    protected abstract void onAttach();

    /**
     * Subclass upcall: See {@link #detach()}.
     */
    protected abstract void onDetach();

    /**
     * Subclass upcall: See {@link #render()}.
     */
    protected abstract void onDraw();
}
