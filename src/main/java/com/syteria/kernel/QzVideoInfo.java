/*
 * Describes one video object: a type code, a placeholder given as a path or as raw bytes, the
 * video as a path or a stream, a box and a shadow setting. The two filled constructors differ only
 * in whether the placeholder bytes are passed. Neither one sets mFlowPos, the titles or
 * mVideoStream.
 */
package com.syteria.kernel;

public class QzVideoInfo {
  /**
   * These hold the same values as the QZE_PAGEOBJ_VIDEO_* codes in QzConstants, and mObjType is
   * compared with them.
   */
  public static final int QZE_PAGEOBJ_VIDEO_CTRL = 10;
  public static final int QZE_PAGEOBJ_VIDEO_NOCTRL = 11;
  public static final int QZE_PAGEOBJ_VIDEO_FULLSCREEN = 12;
  public static final int QZE_PAGEOBJ_VIDEO_CLICK_FULLSCREEN = 13;

  public byte[] mPlaceImageContent;
  public long mPlaceLength;
  public String mPlaceImagePath;
  public String mVideoPath;
  public QzStream mVideoStream;
  public int mAddShadow;
  public QzBox mRectBox;
  public int mObjType;
  public QzFlowPosition mFlowPos;
  public String mMainTitle;
  public String mSubTitle;

  public QzVideoInfo(
      int objType,
      String placeImagePath,
      String videoPath,
      QzBox rectBox,
      int addShadow,
      byte[] placeImageContent,
      long placeLength) {
    mObjType = objType;
    mPlaceImagePath = placeImagePath;
    mVideoPath = videoPath;
    mRectBox = rectBox;
    mAddShadow = addShadow;
    mPlaceImageContent = placeImageContent;
    mPlaceLength = placeLength;
  }

  public QzVideoInfo() {}

  public QzVideoInfo(
      int objType, String placeImagePath, String videoPath, QzBox rectBox, int addShadow) {
    mObjType = objType;
    mPlaceImagePath = placeImagePath;
    mVideoPath = videoPath;
    mRectBox = rectBox;
    mAddShadow = addShadow;
  }

  /**
   * Drops the references to the byte array and the stream so they can be garbage-collected once
   * nothing else holds them; the paths, box and type are kept.
   */
  public void discard() {
    mPlaceImageContent = null;
    mVideoStream = null;
  }
}
