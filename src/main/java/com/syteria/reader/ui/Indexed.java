/*
 * Declares one method, getIndex, for objects that report an int position.
 */
package com.syteria.reader.ui;

public interface Indexed {
	int getIndex();
}
