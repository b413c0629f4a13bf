// Stand-in for the org.geometerplus reader engine (not available): a position in the book's text.
// Paragraph index, element index (the character offset in the paragraph) and char index.
package org.geometerplus.zlibrary.text.view;

public class TextPosition implements Comparable<TextPosition> {
	protected int paragraph;
	protected int element;
	protected int charIndex;

	public TextPosition(int paragraph, int element, int charIndex) {
		this.paragraph = paragraph;
		this.element = element;
		this.charIndex = charIndex;
	}

	public int getParagraphIndex() {
		return paragraph;
	}

	public int getElementIndex() {
		return element;
	}

	public int getCharIndex() {
		return charIndex;
	}

	@Override
	public int compareTo(TextPosition p) {
		if (paragraph != p.paragraph) {
			return paragraph < p.paragraph ? -1 : 1;
		}
		if (element != p.element) {
			return element < p.element ? -1 : 1;
		}
		return Integer.compare(charIndex, p.charIndex);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextPosition && compareTo((TextPosition) o) == 0;
	}

	@Override
	public int hashCode() {
		return (paragraph * 31 + element) * 31 + charIndex;
	}
}
