// Stand-in for the com.syteria kernel (native renderer): a link under a point: its type, target file or URL, anchor and start.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzFlowPosition;

public class QzeLinkInfo {
    public int mLinkType;
    public String mLinkTarget;
    public String mLinkAnchor;
    public QzFlowPosition mStartPos;
}
