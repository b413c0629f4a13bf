// Stand-in for the com.syteria kernel (native renderer): one point of a multi-callout image,
// where it sits, where its panel goes and what it opens (iPageObj is a page object type).
package com.syteria.kernel;

public class QzMultiCalloutInfo {
    public int iPageObj;
    public int iIndex;
    public double dPositionX;
    public double dPositionY;
    public double dTargetPositionX;
    public double dTargetPositionY;
    public int iTargetWidth;
    public int iTargetHeight;
    public int iWidth;
    public int iMaxHeight;
    public int iNeedHeight;
    public double dImageScale = 1.0;
    public float dOpacity = 1.0f;
    public int iImageType;
    public String mElementPath;
    public String mLaceholderPath;
    public String[] TargetImagePaths;
    public String mLinkUrl;
    public String mTarFileName;
    public String mTarId;
    public QzFlowPosition mTarPos;
}
