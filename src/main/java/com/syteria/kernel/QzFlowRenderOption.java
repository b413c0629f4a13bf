/*
 * Render settings passed to the render calls: target size, bitmap, text color and night options.
 */
package com.syteria.kernel;

import android.graphics.Bitmap;

public class QzFlowRenderOption {
  public int mWidth = 0;
  public int mHeight = 0;
  public Bitmap mBitmap = null;
  public QzArgbColor mTextColor = null;
  public boolean mOptimizeForNight = false;
  public float mNightAlpha = 1.0f;
}
