// Stand-in for the org.geometerplus reader engine (not available): the book's text as paragraphs,
// some of them media elements.
package org.geometerplus.zlibrary.text.model;

import java.util.List;
import java.util.Map;

import org.geometerplus.zlibrary.text.view.MediaElement;

public class TextModel {
	private final List<String> paragraphs;
	private final Map<Integer, MediaElement> media;

	public TextModel(List<String> paragraphs, Map<Integer, MediaElement> media) {
		this.paragraphs = paragraphs;
		this.media = media;
	}

	public int getParagraphsNumber() {
		return paragraphs.size();
	}

	public String getParagraph(int index) {
		return paragraphs.get(index);
	}

	/** The media element a paragraph shows, or null for text. */
	public MediaElement getMedia(int index) {
		return media.get(index);
	}
}
