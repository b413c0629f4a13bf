/*
 * Process-wide singleton holding four fixed comment colors and the selected index. The index is
 * restored from the READING preference scope when the instance is first built and written back
 * whenever it changes. The lookup methods fall back to index 0 or the first color for any color
 * not in the list.
 */
package com.syteria.reader.domain.bookshelf;

import android.graphics.Color;

import com.syteria.reader.ReaderEnvironment;

public class CommentColorPicker {

	static private CommentColorPicker INSTANCE = null;

	public int[] colors;
	private int selectedIndex = 0;

	private final String colorKey = "comment_color";

	private CommentColorPicker() {
		colors = new int[] { Color.rgb(0xed, 0x6c, 0x00), Color.rgb(0x74, 0xb8, 0x09), Color.rgb(0x26, 0x80, 0xd3),
				Color.rgb(0x96, 0x41, 0xd2) };

		// The first color is the default. A stored color that is not in the list leaves
		// selectedIndex at 0.
		int color = ReaderEnvironment.getInstance().getInt(ReaderEnvironment.PrefScope.READING, colorKey, colors[0]);

		for (int i = 0; i < colors.length; i++) {
			if (color == colors[i]) {
				selectedIndex = i;
				break;
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CommentColorPicker getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CommentColorPicker();
		}

		return INSTANCE;
	}

	public void setSelectedIndex(int index) {
		// An out-of-range index such as -1 or 7 selects index 0, and that choice is saved.
		selectedIndex = (index >= 0 && index < colors.length) ? index : 0;
		saveColor();
	}

	public int getSelectedColor() {
		return colors[selectedIndex];
	}

	public int indexOfColor(int color) {
		for (int i = 0; i < colors.length; i++) {
			if (color == colors[i]) {
				return i;
			}
		}
		return 0;
	}

	public int normalizeColor(int color) {
		for (int i = 0; i < colors.length; i++) {
			if (color == colors[i]) {
				return color;
			}
		}
		return colors[0];
	}

	private void saveColor() {
		// Stores the color value rather than the index, which is what the constructor matches
		// against on the next start.
		ReaderEnvironment.getInstance().putInt2(ReaderEnvironment.PrefScope.READING, colorKey, colors[selectedIndex]);
		ReaderEnvironment.getInstance().commitPrefs();
	}
}
