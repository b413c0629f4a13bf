package com.syteria.core.storage;

import android.os.StatFs;

import java.io.File;

public final class StorageUtils {

	private StorageUtils() {
	}

	/** Free bytes on the file system holding the path. */
	public static long getAvailableSize(File path) {
		return new StatFs(path.getPath()).getAvailableBytes();
	}
}
