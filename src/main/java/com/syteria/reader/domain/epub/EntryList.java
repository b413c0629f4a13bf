package com.syteria.reader.domain.epub;

import java.util.LinkedList;

/**
 * Ordered list of chapter entries, filled by addEntry and read back as an array or as a flat
 * string array.
 */
public class EntryList {
	
	public EntryList() {
		entries = new LinkedList<ChapterInfo>();
		sorted = true;
	}
		
	public ChapterInfo[] toArray() { 
		return entries.toArray(new ChapterInfo[0]);
	}
	
	public void addEntry(String mark, String title, String label) {
		entries.add(new ChapterInfo(mark, title, label));
	}
	
	/**
	 * Flattens each entry into its first and second values, so two entries give [a.first,
	 * a.second, b.first, b.second]; an empty list gives an empty array.
	 */
	protected String[] toStringArray() {
		String[] values = new String[2 * entries.size()];
		int pos = 0;
		for (EntryPair entry : entries) {
			values[pos++] = entry.first;
			values[pos++] = entry.second;
		}
		return values;
	}

	protected LinkedList<ChapterInfo> entries;
	protected boolean sorted;
}
