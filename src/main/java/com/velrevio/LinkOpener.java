/*
 * Declares a callback that opens a link from a context, a topic and its text.
 */
package com.velrevio;

import android.content.Context;

public interface LinkOpener {
	void openLink(Context c, String topic, String text);
}
