package com.velrevio;

/**
 * State of the open book that the reader's popups read.
 */
public class Globals {

	/** Id of the book open in the reader; notes are looked up under it. */
	public static long bookId;
}
