// Stand-in for the com.syteria kernel (native renderer): a footnote mark of a page and the note's text.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;

public class QzeFootnoteInfo {
    public String mFootInfo;
    public QzBox mFootnoteBox;
}
