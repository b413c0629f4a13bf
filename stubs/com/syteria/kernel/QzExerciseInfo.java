// Stand-in for the com.syteria kernel (native renderer): one choice item of an exercise.
package com.syteria.kernel;

public class QzExerciseInfo {
    public QzBox mBoundingBox;
    public QzBox mInputBox;
    public String mInputImagePath;
    public QzExerciseValueInfo mExerciseValueInfo;
}
