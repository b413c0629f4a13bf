/*
 * Reads a per-book float from the app's private preferences, using ReaderLauncher.bookId plus
 * ".bookratio" as the key, and returns 0 when none is stored.
 */
package com.velrevio;

import android.content.Context;
import android.content.SharedPreferences;

public class BookRatio {

	public static float getBookRatio(Context c) {
		SharedPreferences mPrefs =  c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
		return mPrefs.getFloat(ReaderLauncher.bookId+".bookratio", 0);
	}
}
