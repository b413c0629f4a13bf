/*
 * Four page animation style constants; setPageFlippingEffect takes this type.
 */
package com.syteria.reader.ui.reading;

public enum PageAnimationStyle {
    NONE, SLIDE_OUT, FADE_OUT, TRANSLATION
};
