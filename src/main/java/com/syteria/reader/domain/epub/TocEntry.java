package com.syteria.reader.domain.epub;

import java.io.Serializable;

/**
 * Serializable table-of-contents entry holding a title, a chapter index and nested child entries,
 * all with empty defaults.
 */
public class TocEntry implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String mTitle = "";
	public long mChapterIndex = 0L;
	public TocEntry[] mChildEntries = new TocEntry[0];

}
