/*
 * Callback that receives a new brightness as a float.
 */
package com.velrevio;

public abstract interface OnBrightnessChangeListener {
    public abstract void onBrightnessChanged(float brightness);
}
