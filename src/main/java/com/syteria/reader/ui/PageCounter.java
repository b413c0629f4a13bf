/*
 * Declares one method that reports a count as an int.
 */
package com.syteria.reader.ui;

public interface PageCounter {

	int getCount();

}
