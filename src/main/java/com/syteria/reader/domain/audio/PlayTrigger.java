/*
 * Four kinds of playback trigger, with no behaviour of their own.
 */
package com.syteria.reader.domain.audio;

public enum PlayTrigger {
    GESTURE, MENUPLAYBTN, PAGECHANGE, AUTOPAGECHANGE
}
