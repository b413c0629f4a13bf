/*
 * Holds a list of paragraph audio items together with the current one.
 */
package com.syteria.reader.ui.reading.paraaudios;

import java.util.List;

public class ParaAudiosInfo
{
	public List<ParaAudioItem> items;
	public ParaAudioItem current;
}
