package com.syteria.reader.domain.book;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Layout and measurement run lazily. Layout runs on the first content-size read or draw, and
 * measurement runs before each draw. A setter that changes a value clears both flags, so the next
 * access recomputes them.
 */
public abstract class TileRenderer {

    /** The scale. */
    private float scale;

    /** The rotation. */
    private float rotation;

    /** The dpi. */
    private int dpi;

    /** The scroll offsets. */
    private float scrollx, scrolly;

    /** The viewport width. */
    private int viewportWidth;

    /** The content width. */
    private int contentWidth;

    /** The content height. */
    private int contentHeight;

    private boolean layouted;
    private boolean measured;

    /** The padding. */
    private int padding;

    /**
     * Sets the viewport width.
     * 
     * @param width
     *            the new viewport width
     */
    public void setViewWidth(int width) {
        // Setting the same value again keeps the cached layout and measurement.
        if (viewportWidth != width) {
            viewportWidth = width;
            invalidate();
        }
    }

    public int getContentWidth() {
    	// Reading the content size needs only layout, not measurement.
    	ensureLayout();
        return contentWidth;
    }

    public int getContentHeight() {
    	ensureLayout();
        return contentHeight;
    }

    /**
     * Sets the scale.
     * 
     * @param scale
     *            the new scale
     */
    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            invalidate();
        }
    }

    public void setOffsetX(float x) {
        if (scrollx != x) {
            scrollx = x;
            invalidate();
        }
    }

    public void setOffsetY(float y) {
        if (scrolly != y) {
            scrolly = y;
            invalidate();
        }
    }

    public void setRotation(float rotation) {
        if (this.rotation != rotation) {
            this.rotation = rotation;
            invalidate();
        }
    }

    public void setDpi(int dpi) {
        if (this.dpi != dpi) {
            this.dpi = dpi;
            invalidate();
        }

    }

    /**
     * Unlike the other setters, this does not invalidate. A new padding leaves cached layout in
     * place until some other property changes.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void draw(Bitmap canvas, Rect rect) {
    	ensureMeasurement();
        onDraw(canvas, rect);
    }

    private void ensureMeasurement() {
    	// Layout always runs before measurement.
    	ensureLayout();
        if (!measured) {
        	onMeasure();
            // The flag is set only after onMeasure returns. If it throws, measurement is retried
            // on the next draw.
            measured = true;
        }
    }

    private void ensureLayout() {
        if (!layouted) {
        	onLayout();
            layouted = true;
        }
    }

    // Forces both layout and measurement to run again before the next use.
    private void invalidate(){
    	layouted = false;
    	measured = false;
    }

    protected abstract void onMeasure();

    protected abstract void onLayout();
    
    protected abstract void onDraw(Bitmap canvas, Rect rect);
}
