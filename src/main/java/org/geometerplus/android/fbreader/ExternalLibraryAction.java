/*
 * Opens a library screen, preferring an activity that answers the external library action and
 * otherwise using the built-in LibraryActivity. Unlike the bookmarks action, it has no isEnabled
 * check for an open book.
 */
package org.geometerplus.android.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.geometerplus.android.fbreader.library.LibraryActivity;
import org.geometerplus.android.util.ActivityUtil;
import org.geometerplus.android.util.PackageUtil;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.telvirix.android.intent.ReaderIntents;

class ExternalLibraryAction extends ReaderAction {
	ExternalLibraryAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final Intent external = new Intent("android.fbreader.action.EXTERNAL_LIBRARY");
		final Intent internal = new Intent(reader.getApplicationContext(), LibraryActivity.class);
		if (PackageUtil.canBeStarted(reader, external, true)) {
			try {
				launch(external);
			} catch (ActivityNotFoundException e) {
				// An ActivityNotFoundException from the external start falls back to the internal
				// library.
				launch(internal);
			}
		} else {
			launch(internal);
		}
	}

	private void launch(Intent intent) {
		// The current book is attached only when a book model is loaded, so the library can also
		// open with no book.
		if (model.bookModel != null) {
			ReaderIntents.putBook(intent, model.getCurrentBook());
		}
		ActivityUtil.startActivity(reader, intent);
	}
}
