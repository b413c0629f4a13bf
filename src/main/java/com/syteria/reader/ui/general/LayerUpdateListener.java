/*
 * Single-method callback that receives a GlView together with a GlLayer.
 */
package com.syteria.reader.ui.general;

public interface LayerUpdateListener {
    void onUpdate(GlView view, GlLayer layer);
}
