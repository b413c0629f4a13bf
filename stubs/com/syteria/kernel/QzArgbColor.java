// Stand-in for the com.syteria kernel (native renderer): a colour as four 0-255 channels.
package com.syteria.kernel;

import android.graphics.Color;

public class QzArgbColor {
    public int mAlpha = 255;
    public int mRed;
    public int mGreen;
    public int mBlue;

    public QzArgbColor() {}

    public QzArgbColor(int argb) {
        mAlpha = Color.alpha(argb);
        mRed = Color.red(argb);
        mGreen = Color.green(argb);
        mBlue = Color.blue(argb);
    }

    public int toArgb() {
        return Color.argb(mAlpha, mRed, mGreen, mBlue);
    }
}
