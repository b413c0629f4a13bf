/*
 * Describes an embedded document object: its titles, placeholder image path, document path, flow
 * position, shadow setting and box, all set by the single constructor.
 */
package com.syteria.kernel;

public class QzDocumentInfo {

  public int mAddShadow;
  public String mDocumentPath;
  public QzFlowPosition mFlowPos;
  public QzBox mRectBox;
  public String mMainTitle;
  public String mSubTitle;
  public String mPlaceImagePath;

  /**
   * The parameter order (titles first, box last) differs from the field order, so check positional
   * arguments.
   */
  public QzDocumentInfo(
      String mainTitle,
      String subTitle,
      String placeImagePath,
      String documentPath,
      QzFlowPosition flowPos,
      int addShadow,
      QzBox rectBox) {
    mAddShadow = addShadow;
    mDocumentPath = documentPath;
    mFlowPos = flowPos;
    mRectBox = rectBox;
    mMainTitle = mainTitle;
    mSubTitle = subTitle;
    mPlaceImagePath = placeImagePath;
  }
}
