// Stand-in for the org.geometerplus reader engine (not available): facts about the platform.
package org.geometerplus.zlibrary.core.library;

public class ZLibrary {
	private static final ZLibrary INSTANCE = new ZLibrary();

	public static ZLibrary instance() {
		return INSTANCE;
	}

	/** The framework has reverse portrait and landscape on every API level the app runs on. */
	public boolean supportsAllOrientations() {
		return true;
	}
}
