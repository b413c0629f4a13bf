// Stand-in for the com.syteria kernel (native renderer): one end of a wire-matching exercise.
package com.syteria.kernel;

public class QzExerciseWirespliceInfo {
    public QzBox mBoundingBox;
    public int mItemType;
    public QzExerciseValueInfo[] mValues;
}
