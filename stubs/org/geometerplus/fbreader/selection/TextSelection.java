// Stand-in for the org.geometerplus reader engine (not available): the text the reader selected.
package org.geometerplus.fbreader.selection;

public class TextSelection {
	private final String text;

	public TextSelection(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
