// Stand-in for the com.syteria kernel (native renderer): a link to another chapter file and an anchor id in it.
package com.syteria.kernel.epublib;

public class QzeChapterLinkInfo {
    public String mTarFileName;
    public String mTarId;
}
