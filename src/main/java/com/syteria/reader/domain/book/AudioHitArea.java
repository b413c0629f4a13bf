/*
 * Builds a tap target for an audio object from its audio info and hit-test result, copying the
 * bounding box into a Rect and the audio path. Each area starts enabled, unpressed and
 * unhighlighted, and isAudioObject is set only when the object type is 0xe.
 */
package com.syteria.reader.domain.book;

import android.graphics.Rect;

import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.epublib.QzeHitTestInfo;

public class AudioHitArea
{
	public AudioHitArea(QzAudioInfo audioInfo, QzeHitTestInfo hitTestInfo) {
		objType = hitTestInfo.mObjType;
		this.audioInfo = audioInfo;
		bounds = hitTestInfo.mBoundingBox.toRect();
		enabled = true;
		highlighted = pressed = false;
		isAudioObject = false;
		audioPath = audioInfo.mAudioPath;

		if (objType == 0xe) {
			isAudioObject = true;
		}
	}
	
	public int objType;
	public Rect bounds;
	public QzAudioInfo audioInfo;
	public boolean pressed;
	public boolean highlighted;
	public boolean isAudioObject;
	public boolean enabled;
	public String audioPath;
}
