/*
 * Holds what is needed to show one audio object: a placeholder image and an active image as bytes
 * with their lengths, the audio as a path or a stream, and its box. The lengths are stored as
 * given and are not checked against the arrays.
 */
package com.syteria.kernel;

public class QzAudioInfo {
  public byte[] mPlaceImageContent;
  public long mPlaceLength;
  public byte[] mActiveImageContent;
  public long mActiveLength;
  public String mAudioPath;
  public QzBox mRectBox;
  public QzStream mAudioStream;
  /**
   * Neither constructor sets this field, so it stays 0 until it is assigned directly.
   */
  public int mCurrentPageIndex;

  public QzAudioInfo(
      byte[] placeImageContent,
      long placeLength,
      byte[] activeImageContent,
      long activeLength,
      String audioPath,
      QzBox rectBox,
      QzStream audioStream) {
    mPlaceImageContent = placeImageContent;
    mPlaceLength = placeLength;
    mActiveImageContent = activeImageContent;
    mActiveLength = activeLength;
    mAudioPath = audioPath;
    mRectBox = rectBox;
    mAudioStream = audioStream;
  }

  /**
   * Leaves every reference field null and every number 0, so the public fields can be filled one
   * at a time.
   */
  public QzAudioInfo() {}
}
