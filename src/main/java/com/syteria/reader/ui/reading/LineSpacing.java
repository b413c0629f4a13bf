package com.syteria.reader.ui.reading;

/**
 * Typesetting presets for line, letter and paragraph spacing (ReadingPage.configureLayout).
 */
public enum LineSpacing {
	TIGHT, NORMAL, LOOSE, ORIGINAL, CUSTOM
}
