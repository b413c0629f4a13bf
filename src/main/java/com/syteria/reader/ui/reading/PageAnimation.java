/*
 * Four page animation constants: none, slide out, fade out and translation.
 */
package com.syteria.reader.ui.reading;

public enum PageAnimation {
    NONE, SLIDE_OUT, FADE_OUT, TRANSLATION
};
