// Stand-in for the org.geometerplus reader engine (not available): a position kept apart from the
// cursor it was read from.
package org.geometerplus.zlibrary.text.view;

public class FixedTextPosition extends TextPosition {
	public FixedTextPosition(int paragraph, int element, int charIndex) {
		super(paragraph, element, charIndex);
	}

	public FixedTextPosition(TextPosition position) {
		this(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
	}
}
