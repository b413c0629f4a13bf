// Stand-in for the com.syteria kernel (native renderer): one blank of a cloze exercise.
package com.syteria.kernel;

public class QzExerciseClozeInfo {
    public QzBox mBoundingBox;
    public QzExerciseValueInfo[] mValues;
}
