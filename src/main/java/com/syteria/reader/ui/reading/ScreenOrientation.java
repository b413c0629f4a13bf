/*
 * Two screen orientations, portrait and landscape.
 */
package com.syteria.reader.ui.reading;

public enum ScreenOrientation
{
    PORTRAIT,
    LANDSCAPE
}
