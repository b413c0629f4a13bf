package com.syteria.reader.common.media;

import java.io.File;

/**
 * Hears how much of a media file the cache holds.
 */
public interface MediaStateListener {
	void onCacheProgress(File cacheFile, String url, int percentsAvailable);
}
