// Stand-in for the com.syteria kernel (native renderer): one answer value of an exercise item.
package com.syteria.kernel;

public class QzExerciseValueInfo {
    public String mId;
    public String mValue;
    public double dWeight;
}
