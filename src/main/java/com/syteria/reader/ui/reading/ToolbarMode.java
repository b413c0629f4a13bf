/*
 * Toolbar display modes: NONE or SIMPLE.
 */
package com.syteria.reader.ui.reading;

public enum ToolbarMode {
	NONE, 
	SIMPLE
};
