package com.syteria.reader.ui.bookshelf;

/**
 * Stored as the toString name and read back with valueOf, so renaming a constant breaks saved
 * preferences.
 */
public enum ShelfViewStyle {
	List, Grid;
}
