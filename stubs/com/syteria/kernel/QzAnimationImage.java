// Stand-in for the com.syteria kernel (native renderer): one image frame of an animated area.
package com.syteria.kernel;

import com.syteria.kernel.epublib.QzeHitTestInfo;

public class QzAnimationImage {
    public QzeHitTestInfo imageInfo;
    public QzAnimationinInfo[] vImageAnimationInfo;
}
