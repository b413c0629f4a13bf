/*
 * Callback for taps and long presses on a DocImageView, each receiving the view touched.
 */
package com.syteria.reader.ui.reading;

public interface DocImageListener {

    public void onImageClicked(DocImageView iv);

    public void onImageLongClicked(DocImageView iv);

}
