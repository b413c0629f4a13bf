// Stand-in for the com.syteria kernel (native renderer): one step of an image animation.
package com.syteria.kernel;

public class QzAnimationinInfo {
    /** 0 slide (move to mFrameRect), 1 flip (page-wide drag), 2 fade (to mAlpha). */
    public int mType;
    /** Where the image stands at the end of this step, in the animation's bounds. */
    public android.graphics.RectF mFrameRect = new android.graphics.RectF();
    public float mAlpha = 1f;
    public int mDuration = 500;
}
