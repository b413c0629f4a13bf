// Stand-in for the org.geometerplus reader engine (not available): where the engine keeps files.
package org.geometerplus.fbreader;

import java.io.File;

public class SystemInfo {
	private final File cacheDirectory;

	SystemInfo(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	public File networkCacheDirectory() {
		return cacheDirectory;
	}
}
