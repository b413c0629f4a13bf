package com.syteria.reader.common.proxy;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the cache within its size: beyond maxFiles files, the least recently used go first.
 */
public class CachePolicy {

	public void trim(File dir, int maxFiles) {
		File[] files = dir.listFiles();
		if (files == null || files.length <= maxFiles)
			return;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length - maxFiles; i++)
			files[i].delete();
	}
}
