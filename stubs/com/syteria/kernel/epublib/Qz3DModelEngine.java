// Stand-in for the com.syteria kernel (native renderer): what the native side of Qz3DModel holds
// for a 3D model of a page (files only: the stand-in shows no 3D), reached through its handle.
package com.syteria.kernel.epublib;

import com.syteria.kernel.Qz3DModelInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzNative;

public class Qz3DModelEngine {
    QzBox boundary = new QzBox();
    Qz3DModelInfo[] files = new Qz3DModelInfo[0];
    String image = "";
    QzFlowPosition begin = new QzFlowPosition();
    QzFlowPosition end = new QzFlowPosition();

    public static Qz3DModelEngine of(long handle) {
        return QzNative.handle(handle);
    }
}
