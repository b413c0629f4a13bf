// Stand-in for the com.syteria kernel (native renderer): an animated area of a page and its
// image frames.
package com.syteria.kernel;

public class QzAnimationCellInfo {
    public int iAniType;
    public QzBox mCellBox;
    public QzAnimationImage[] AnimationInfoArry;
}
