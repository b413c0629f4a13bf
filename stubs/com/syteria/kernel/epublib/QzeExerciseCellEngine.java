// Stand-in for the com.syteria kernel (native renderer): what the native side of QzeExerciseCell
// holds for one item of an exercise: its type, question text, choices, blanks and comments, laid
// out by QzeExerciseContent in the item's own pixels.
package com.syteria.kernel.epublib;

import android.graphics.Canvas;
import android.graphics.Paint;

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
    QzBox textBox = new QzBox();
    /** Texts drawn besides the question: choices and wire ends, each in its box. */
    String[] itemTexts = new String[0];
    QzBox[] itemBoxes = new QzBox[0];
    /** Blanks, drawn as a line under their place. */
    QzBox[] underlines = new QzBox[0];
    /** The analysis, one text per comment box. */
    String[] comments = new String[0];
    QzBox boundary = new QzBox();
    QzFlowPosition begin = new QzFlowPosition();
    QzFlowPosition end = new QzFlowPosition();
    QzExerciseInfo[] results = new QzExerciseInfo[0];
    String[] resultTexts = new String[0];
    QzBox[] commentBoxes = new QzBox[0];
    QzExerciseClozeInfo[] clozes = new QzExerciseClozeInfo[0];
    Map<String, String> clozeComments = new HashMap<>();
    QzExerciseWirespliceInfo[] wires = new QzExerciseWirespliceInfo[0];
    QzExerciseFillinInfo[] fillins = new QzExerciseFillinInfo[0];
    QzePage page;
    /** The font size the item is laid out in. */
    float size;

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
        renderTitle(resultTexts[index], option);
        option.mTextColor = saved;
    }

    void renderComment(int index, QzFlowRenderOption option) {
        renderTitle(comments[index], option);
    }

    /** Draws text over the option's whole bitmap in the item's font size, as the page's renderTitle does in the book's. */
    private void renderTitle(String text, QzFlowRenderOption option) {
        QzePage.drawText(page.book, size, text, option, new QzBox(0, 0, option.mWidth, option.mHeight));
    }

    /** Draws the question, its choices or wire ends and its blanks into the option's bitmap. */
    void render(QzFlowRenderOption option) {
        QzePage.drawText(page.book, size, text, option, textBox);
        for (int i = 0; i < itemTexts.length; i++) {
            QzePage.drawText(page.book, size, itemTexts[i], option, itemBoxes[i]);
        }
        Paint paint = new Paint();
        paint.setColor(option.mTextColor != null ? option.mTextColor.toArgb() : page.book.textColor != null ? page.book.textColor : 0xFF000000);
        paint.setStrokeWidth(Math.max(1, QzEpubLib.deviceDpi / 160f));
        Canvas canvas = new Canvas(option.mBitmap);
        for (QzBox line : underlines) {
            canvas.drawLine(line.mX0, line.mY1 - 2, line.mX1, line.mY1 - 2, paint);
        }
    }
}
