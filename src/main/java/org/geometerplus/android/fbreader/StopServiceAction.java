/*
 * Stops the service identified by the reader activity's stored service intent.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.reader.ReaderApp;

class StopServiceAction extends ReaderAction {
	StopServiceAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		reader.stopService(reader.serviceIntent);
	}
}
