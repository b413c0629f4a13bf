// Stand-in for the com.syteria kernel (native renderer): one field of a fill-in exercise.
package com.syteria.kernel;

public class QzExerciseFillinInfo {
    public QzBox mBoundingBox;
    public QzExerciseValueInfo[] mValues;
}
