// Stand-in for the com.syteria kernel (native renderer): a link to a position in the book.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzFlowPosition;

public class QzeInnerLinkInfo {
    public QzFlowPosition mtarPos;
}
