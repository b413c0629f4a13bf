// Stand-in for the org.geometerplus reader engine (not available): a book file with its title,
// encoding and language.
package org.geometerplus.fbreader.book;

import java.io.File;

public class Book {
	private final long id;
	private final String path;
	private final String title;
	private final String encoding;
	private final String language;

	public Book(long id, String path, String title, String encoding, String language) {
		this.id = id;
		this.path = path;
		this.title = title;
		this.encoding = encoding;
		this.language = language;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	/** The given title, or the file name without its extension when none was given. */
	public String getTitle() {
		if (title != null && title.length() > 0) {
			return title;
		}
		final String name = new File(path).getName();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getLanguage() {
		return language;
	}
}
