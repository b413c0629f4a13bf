// Stand-in for the com.syteria kernel (native renderer): the object under a point of a page, or an embedded image of it (mObjType is a
// QzConstants page object type).
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;

public class QzeHitTestInfo {
    public int mObjType;
    public QzBox mBoundingBox;
    public QzBox mClipBox;
    public String mSrcImagePath;
    public String mMainTitle;
    public String mSubTitle;
    public int mGifModel;
}
