// Stand-in for the org.geometerplus reader engine (not available): the file behind a book.
package org.geometerplus.fbreader.book;

import java.io.File;

import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;

public abstract class BookUtil {
	public static ZLPhysicalFile fileByBook(Book book) {
		return new ZLPhysicalFile(new File(book.getPath()));
	}
}
