// Stand-in for the org.geometerplus reader engine (not available): an action of the reader
// activity, registered with the reader application under an id.
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public abstract class ReaderAction extends ZLApplication.ZLAction {
	protected final FBReader reader;
	protected final FBReader baseActivity;
	protected final ReaderApp model;
	protected final FBReaderApp readerApp;

	protected ReaderAction(FBReader baseActivity, ReaderApp model) {
		this.reader = baseActivity;
		this.baseActivity = baseActivity;
		this.model = model;
		this.readerApp = (FBReaderApp) model;
	}
}
