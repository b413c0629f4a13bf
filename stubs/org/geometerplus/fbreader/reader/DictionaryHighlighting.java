// Stand-in for the org.geometerplus reader engine (not available): marks the stretch that was
// looked up in a dictionary, so it stays visible after the selection is gone.
package org.geometerplus.fbreader.reader;

import org.geometerplus.zlibrary.text.view.TextPosition;

public class DictionaryHighlighting {
	final TextPosition start;
	final TextPosition end;

	private DictionaryHighlighting(TextPosition start, TextPosition end) {
		this.start = start;
		this.end = end;
	}

	/** A highlighting of the view's selection, or null without one. */
	public static DictionaryHighlighting get(ReaderView view) {
		final TextPosition start = view.getSelectionStartPosition();
		return start == null ? null : new DictionaryHighlighting(start, view.getSelectionEndPosition());
	}
}
