/*
 * Pairs an audio time span at mAudioUrl with a text range between two flow positions.
 */
package com.syteria.kernel.epublib;

public class QzeAudioText {
  public float mStartTime = 0.0f;
  public float mEndTime = 0.0f;
  public com.syteria.kernel.QzFlowPosition mStartPos = null;
  public com.syteria.kernel.QzFlowPosition mEndPos = null;
  public String mAudioUrl = "";
}
