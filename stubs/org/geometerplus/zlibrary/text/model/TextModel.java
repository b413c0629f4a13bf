// Stand-in for the org.geometerplus reader engine (not available): the book's text as paragraphs.
package org.geometerplus.zlibrary.text.model;

import java.util.List;

public class TextModel {
	private final List<String> paragraphs;

	public TextModel(List<String> paragraphs) {
		this.paragraphs = paragraphs;
	}

	public int getParagraphsNumber() {
		return paragraphs.size();
	}

	public String getParagraph(int index) {
		return paragraphs.get(index);
	}
}
