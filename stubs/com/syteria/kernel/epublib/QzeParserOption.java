// Stand-in for the com.syteria kernel (native renderer): how to lay one chapter out in pages:
// the page box, the text box inside it (both in page pixels) and the blank pages to put first.
package com.syteria.kernel.epublib;

import android.util.Log;

import com.syteria.kernel.QzBox;

public class QzeParserOption {
    public long mChapterIndex;
    public QzBox mPageBox;
    public QzBox mPaddingBox;
    public int mPageTableMode;
    public int mStuffings;

    public void print() {
        Log.d("QzeParserOption", "chapter " + mChapterIndex + " page " + mPageBox.toRect()
                + " text " + mPaddingBox.toRect() + " table mode " + mPageTableMode + " stuffings " + mStuffings);
    }
}
