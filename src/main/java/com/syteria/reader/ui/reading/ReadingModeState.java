/*
 * Keeps reading-mode bits, starting at 1. Adding a flag clears the bits it cannot coexist with;
 * removing bits restores 1 when none of 2, 4, 8 or 0x40 remains.
 */
package com.syteria.reader.ui.reading;

public class ReadingModeState
{
	private int flags = 1;

	public boolean updateFlags (int add, int remove) {
		int old = flags;

		addFlag(add);
		removeFlags(remove);

		// Additions apply before removals. From 1, updateFlags(4, 0) sets 5, clears 1, leaves 4
		// and returns true; updateFlags(0, 4) then leaves 0 and falls back to 1.
		return flags != old;
	}

	public ReadingModeState () {
		flags = 1;
	}

	public boolean hasFlag (int flag) {
		// A mask passes only if all its bits are set; 0 always passes.
		return (flags & flag) == flag;
	}

	public int getFlags () {
		return flags;
	}

	// Setting a flag clears the flags that cannot be combined with it.
	private void addFlag (int flag) {
		if (flag == 0) {
			return;
		}
		flags = flags | flag;
		if ((flag & 1) == 1) {
			flags = flags & ~4;
			flags = flags & ~0x20;
			flags = flags & ~8;
			flags = flags & ~0x40;
		}
		if ((flag & 2) == 2) {
			flags = flags & ~1;
		}
		if ((flag & 4) == 4) {
			flags = flags & ~1;
			flags = flags & ~0x10;
			flags = flags & ~8;
			flags = flags & ~0x40;
		}
		if ((flag & 8) == 8) {
			flags = flags & ~1;
			flags = flags & ~4;
			flags = flags & ~0x10;
			flags = flags & ~0x40;
		}
		if ((flag & 0x10) == 0x10) {
			flags = flags & ~4;
			flags = flags & ~8;
			flags = flags & ~0x40;
		}
		if ((flag & 0x40) == 0x40) {
			flags = flags & ~4;
			flags = flags & ~8;
			flags = flags & ~1;
			flags = flags & ~0x10;
		}
	}

	private void removeFlags (int flag) {
		if (flag == 0) {
			return;
		}
		flags = flags & ~flag;

		// Fall back to the default flag when none of the exclusive modes remains.
		if (!hasFlag(4) && !hasFlag(8) && !hasFlag(2)&& !hasFlag(64)) {
			addFlag(1);
		}
	}
}
