/*
 * Book source carrying open options; openBook reads the path, dictionaries, page length and limit
 * from it.
 */
package com.syteria.reader.domain.epub;

public class BookOptions extends BookSource {
	
	public BookOptions() {
		bookPath = "";
		langCode = "";
		pageLength = 0;
		dictionaries = new byte[0][];
		limit = 0;
		flags = 0L;
	}
	
	public String bookPath;
	public String langCode;
	public int pageLength;
	public byte[][] dictionaries;
	public int limit;
	public long flags;

}
