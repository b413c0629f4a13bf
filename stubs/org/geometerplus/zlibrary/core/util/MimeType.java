// Stand-in for the org.geometerplus reader engine (not available): the media types a book's media
// elements can have, in the order they are tried.
package org.geometerplus.zlibrary.core.util;

import java.util.Arrays;
import java.util.List;

public class MimeType {
	public static final MimeType AUDIO_MP3 = new MimeType("audio/mp3");
	public static final MimeType VIDEO_MP4 = new MimeType("video/mp4");
	public static final List<MimeType> MEDIA_TYPES = Arrays.asList(AUDIO_MP3, VIDEO_MP4);

	private final String name;

	private MimeType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
