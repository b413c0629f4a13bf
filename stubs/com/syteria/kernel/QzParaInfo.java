// Stand-in for the com.syteria kernel (native renderer): where a paragraph sits on a page.
package com.syteria.kernel;

public class QzParaInfo {
    public QzBox mParaBox;
}
