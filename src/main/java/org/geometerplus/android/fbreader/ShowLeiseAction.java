/*
 * An action that calls the reader activity's showleise with a null argument, whatever parameters
 * run receives.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

class ShowLeiseAction extends ReaderAction {
     FBReader reader;
	ShowLeiseAction(FBReader baseActivity, FBReaderApp fbreader) {
       super(baseActivity, fbreader);
		reader = baseActivity;
	}

	@Override
	protected void run(Object... params) {
		reader.showleise(null);
	}

}
