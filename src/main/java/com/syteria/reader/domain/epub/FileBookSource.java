/*
 * Book source whose entry list, book path and language are passed to the library constructor.
 */
package com.syteria.reader.domain.epub;

public class FileBookSource extends BookSource {

	public FileBookSource() {
		settings = new EntryList();
		bookPath = "";
		language = "";
	}
	
	
	public EntryList settings;
	public String bookPath;
	public String language;
	
}
