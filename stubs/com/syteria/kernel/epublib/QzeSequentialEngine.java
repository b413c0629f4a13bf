// Stand-in for the com.syteria kernel (native renderer): what the native side of QzeSequential
// holds for an image sequence or a panorama of a page, reached through its handle.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;

public class QzeSequentialEngine {
    QzBox boundary = new QzBox();
    QzBox imageBoundary = new QzBox();
    QzBox firstTitleBoundary = new QzBox();
    QzBox secondTitleBoundary = new QzBox();
    QzeHitTestInfo[] cells = new QzeHitTestInfo[0];
    String[][] titles = new String[0][];
    boolean needShadow;
    /** How often the sequence plays by itself; 0 lets the reader slide through it. */
    int playCount;
    /** Milliseconds per image when it plays. */
    int speedTime;
    int activeCell;
    QzFlowPosition begin = new QzFlowPosition();
    QzFlowPosition end = new QzFlowPosition();
    QzePage page;

    public static QzeSequentialEngine of(long handle) {
        return QzNative.handle(handle);
    }

    /** A title box relative to the sequence's own box. */
    public QzBox inSequential(QzBox box) {
        return new QzBox(box.mX0 - boundary.mX0, box.mY0 - boundary.mY0, box.mX1 - boundary.mX0, box.mY1 - boundary.mY0);
    }

    public int titleCount() {
        return titles.length == 0 ? 0 : titles[0].length;
    }

    static void copy(QzFlowPosition from, QzFlowPosition out) {
        out.mChapterIndex = from.mChapterIndex;
        out.mParaIndex = from.mParaIndex;
        out.mAtomIndex = from.mAtomIndex;
    }

    public void renderTitle(int index, int which, QzFlowRenderOption option) {
        page.renderTitle(titles[index][which], option);
    }

    public void renderImage(int index, QzFlowRenderOption option) {
        page.book.renderImage(cells[index].mSrcImagePath, option, new QzBox(0, 0, option.mWidth, option.mHeight), null);
    }

}
