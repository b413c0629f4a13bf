// Stand-in for the com.syteria kernel (native renderer): an image with callout points on a page.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzMultiCalloutInfo;

public class QzeMultiCallout {
    QzeHitTestInfo baseImage;
    QzMultiCalloutInfo[] callouts = new QzMultiCalloutInfo[0];
    String[] calloutTexts = new String[0];
    boolean singleModel;
    QzePage page;

    public QzeHitTestInfo getBaseImageInfo() {
        return baseImage;
    }

    public int getCalloutCount() {
        return callouts.length;
    }

    public QzMultiCalloutInfo getCalloutInfo(int index) {
        return callouts[index];
    }

    /** Whether only one callout panel shows at a time. */
    public boolean getSingleModel() {
        return singleModel;
    }

    /** Draws the callout's panel text into the option's bitmap. */
    public void renderCalloutInfo(int index, QzFlowRenderOption option) {
        page.renderTitle(calloutTexts[index], option);
    }
}
