package com.syteria.reader.domain.epub;

/**
 * Loads a paged book; loadPages takes a page-offset table shaped like getPageOffsets' result.
 */
public interface BookLoader {
	
	public void setSource(EntryList entries);
	
	public long[][] getPageOffsets(PagedBook book, BookSource source, StuffingsBook stuffings);
	
	public void loadPages(PagedBook book, BookSource source, StuffingsBook stuffings, long[][] pageOffsets);

}
