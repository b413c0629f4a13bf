/*
 * Maps each url to a file in the reader's online video folder, named by the MD5 of the url, so one
 * url always gives the same path.
 */
package com.syteria.reader.common.proxy;

import android.content.Context;

import com.syteria.reader.FileUtils;
import com.syteria.reader.ReaderEnvironment;

import java.io.File;

/**
 * The folder that holds cached media files, one file per url.
 */
public class CacheStorage {

	private final File dir;

	private CacheStorage(File dir) {
		this.dir = dir;
	}

	public static CacheStorage create(Context context) {
		return new CacheStorage(ReaderEnvironment.getInstance().getOnlineVideoDir());
	}

	public File getDirectory() {
		return dir;
	}

	public File fileFor(String url) {
		return new File(dir, FileUtils.md5(url));
	}
}
