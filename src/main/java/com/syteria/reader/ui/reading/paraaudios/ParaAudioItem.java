/*
 * Base entry for a paragraph audio: shared page index and bounds, with id, highlight rect, text
 * and times left to subclasses.
 */
package com.syteria.reader.ui.reading.paraaudios;

import android.graphics.Rect;

public abstract class ParaAudioItem
{
	public int pageIndex;
	public Rect bounds;
	
	public abstract int getId();
	public abstract Rect getHighlightRect();
	public abstract String getText();
	public abstract long getStartTime();
	public abstract long getEndTime();
}
