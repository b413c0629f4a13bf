/*
 * Opens PreferenceActivity for a result, optionally on a named screen.
 */
package org.geometerplus.android.fbreader;

import android.content.Intent;

import org.geometerplus.android.fbreader.preferences.PreferenceActivity;
import org.geometerplus.android.util.ActivityUtil;
import org.geometerplus.fbreader.reader.ReaderApp;

class PreferencesAction extends ReaderAction {
	PreferencesAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final Intent intent =
            new Intent(reader.getApplicationContext(), PreferenceActivity.class);
		// A screen name is forwarded only when exactly one String parameter is given; anything
		// else opens the default screen.
		if (params.length == 1 && params[0] instanceof String) {
			intent.putExtra(PreferenceActivity.SCREEN, (String) params[0]);
		}
		// Request code 1 is the code the calling activity receives back with the result.
		ActivityUtil.startActivityForResult(reader, intent, 1);
	}
}
