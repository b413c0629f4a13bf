package com.syteria.reader.ui.reading;

/**
 * The direction pages follow each other in.
 */
public enum PageScrollMode {
	LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM
}
