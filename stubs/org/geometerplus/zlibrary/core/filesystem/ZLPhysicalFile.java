// Stand-in for the org.geometerplus reader engine (not available): a book file on the disk.
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;

public class ZLPhysicalFile {
	private final File file;

	public ZLPhysicalFile(File file) {
		this.file = file;
	}

	/** The file itself when it is on the disk, else null. */
	public ZLPhysicalFile getPhysicalFile() {
		return file.exists() ? this : null;
	}

	public String getPath() {
		return file.getPath();
	}
}
