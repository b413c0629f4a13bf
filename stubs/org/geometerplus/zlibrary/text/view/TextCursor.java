// Stand-in for the org.geometerplus reader engine (not available): a position that knows the text
// model it points into.
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.TextModel;

public class TextCursor extends TextPosition {
	private final TextModel model;

	public TextCursor(TextModel model, TextPosition position) {
		super(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
		this.model = model;
	}

	public boolean isEndOfParagraph() {
		return element >= model.getParagraph(paragraph).length();
	}

	public boolean isEndOfText() {
		return paragraph >= model.getParagraphsNumber() - 1 && isEndOfParagraph();
	}
}
