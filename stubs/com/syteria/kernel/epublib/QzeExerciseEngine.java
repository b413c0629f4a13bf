// Stand-in for the com.syteria kernel (native renderer): what the native side of QzeExercise
// holds for an exercise of a page (its items are QzeExerciseCellEngine), reached through its
// handle.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;
import com.syteria.kernel.QzPos;

public class QzeExerciseEngine {
    int model;
    String id = "";
    QzBox boundary = new QzBox();
    QzFlowPosition begin = new QzFlowPosition();
    QzFlowPosition end = new QzFlowPosition();
    QzeExerciseCellEngine[] cells = new QzeExerciseCellEngine[0];
    long[] cellHandles = new long[0];

    public static QzeExerciseEngine of(long handle) {
        return QzNative.handle(handle);
    }

    long cellHandle(int index) {
        if (cellHandles.length != cells.length) {
            cellHandles = new long[cells.length];
        }
        if (cellHandles[index] == 0) {
            cellHandles[index] = QzNative.newHandle(cells[index]);
        }
        return cellHandles[index];
    }

    /** The handle of the item under pos, or 0. */
    long hitTest(QzPos pos) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].boundary.contains(pos.mX, pos.mY)) {
                return cellHandle(i);
            }
        }
        return 0;
    }

    /** Draws the item's question text into the option's bitmap; 0 when drawn. */
    int render(int index, QzFlowRenderOption option) {
        cells[index].render(option);
        return 0;
    }

    void free() {
        for (long handle : cellHandles) {
            QzNative.freeHandle(handle);
        }
        cellHandles = new long[0];
    }
}
