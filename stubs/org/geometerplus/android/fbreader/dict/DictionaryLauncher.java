// Stand-in for the org.geometerplus reader engine (not available): hands a text to the device's
// dictionary through the framework's text-processing intent, then lets the caller mark the text.
package org.geometerplus.android.fbreader.dict;

import android.app.Activity;
import android.content.Intent;

import org.geometerplus.android.util.ActivityUtil;

public abstract class DictionaryLauncher {
	public static void openTextInDictionary(Activity activity, String text, boolean singleWord,
			int selectionTop, int selectionBottom, Runnable rehighlight) {
		final Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
				.putExtra(Intent.EXTRA_PROCESS_TEXT, text.trim())
				.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
		ActivityUtil.startActivity(activity, intent);
		rehighlight.run();
	}
}
