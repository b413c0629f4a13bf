/*
 * Declares one callback method that receives a PicView.
 */
package com.syteria.reader.ui.general;

public interface PicViewCallback {
    public void onPicView(final PicView view);
}
