// Stand-in for the com.syteria kernel (native renderer): what the native side of QzeExerciseCell
// holds for one item of an exercise: its type, question text, choices, blanks and comments.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzArgbColor;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzExerciseClozeInfo;
import com.syteria.kernel.QzExerciseFillinInfo;
import com.syteria.kernel.QzExerciseInfo;
import com.syteria.kernel.QzExerciseWirespliceInfo;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;
import com.syteria.kernel.QzPos;

import java.util.HashMap;
import java.util.Map;

public class QzeExerciseCellEngine {
    int type = QzeExerciseCell.QZE_EXERCISE_UNKNOW;
    String id = "";
    String text = "";
    String comment = "";
    QzBox boundary = new QzBox();
    QzFlowPosition begin = new QzFlowPosition();
    QzFlowPosition end = new QzFlowPosition();
    QzExerciseInfo[] results = new QzExerciseInfo[0];
    String[] resultTexts = new String[0];
    QzBox[] commentBoxes = new QzBox[0];
    QzExerciseClozeInfo[] clozes = new QzExerciseClozeInfo[0];
    Map<String, String> clozeComments = new HashMap<>();
    QzExerciseWirespliceInfo[] wires = new QzExerciseWirespliceInfo[0];
    String[] wireComments = new String[0];
    QzExerciseFillinInfo[] fillins = new QzExerciseFillinInfo[0];
    QzePage page;

    public static QzeExerciseCellEngine of(long handle) {
        return QzNative.handle(handle);
    }

    QzExerciseClozeInfo hitCloze(QzPos pos) {
        for (QzExerciseClozeInfo cloze : clozes) {
            if (cloze.mBoundingBox.contains(pos.mX, pos.mY)) {
                return cloze;
            }
        }
        return null;
    }

    QzExerciseInfo hitResult(QzPos pos) {
        for (QzExerciseInfo result : results) {
            if (result.mBoundingBox.contains(pos.mX, pos.mY)) {
                return result;
            }
        }
        return null;
    }

    /** Draws a choice's text in the colour asked (the reader marks right and wrong with it). */
    void renderItem(int index, QzFlowRenderOption option, QzArgbColor color) {
        QzArgbColor saved = option.mTextColor;
        option.mTextColor = color != null ? color : saved;
        page.renderTitle(resultTexts[index], option);
        option.mTextColor = saved;
    }

    void renderComment(int index, QzFlowRenderOption option) {
        page.renderTitle(index < wireComments.length ? wireComments[index] : comment, option);
    }
}
