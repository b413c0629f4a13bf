// Stand-in for the com.syteria kernel (native renderer): a box in page pixels, x0/y0 inclusive,
// x1/y1 exclusive.
package com.syteria.kernel;

import android.graphics.Rect;

public class QzBox {
    public float mX0;
    public float mY0;
    public float mX1;
    public float mY1;

    public QzBox() {}

    public QzBox(float x0, float y0, float x1, float y1) {
        mX0 = x0;
        mY0 = y0;
        mX1 = x1;
        mY1 = y1;
    }

    public Rect toRect() {
        return new Rect(Math.round(mX0), Math.round(mY0), Math.round(mX1), Math.round(mY1));
    }

    public boolean contains(float x, float y) {
        return x >= mX0 && x < mX1 && y >= mY0 && y < mY1;
    }
}
