package com.syteria.reader.ui.reading;

/**
 * The drawables the reading view paints over pages: selection handles, highlight rectangles and
 * the markers of media, code blocks, notes and bookmarks.
 */
public enum ReadingIcon {
	SELECTION_INDICATOR_START, SELECTION_INDICATOR_END, SELECTION_HIGHLIGHT_RECT, MEDIA_PLAY, CODE_BLOCK, BOOK_NOTE, BOOK_MARK
}
