/*
 * Opens a bookmarks screen for the current book. It prefers an activity that answers the external
 * bookmarks action and falls back to the built-in BookmarksActivity when that cannot be started.
 * Either intent carries the current book and a freshly created bookmark.
 */
package org.geometerplus.android.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.geometerplus.android.fbreader.bookmark.BookmarksActivity;
import org.geometerplus.android.util.ActivityUtil;
import org.geometerplus.android.util.PackageUtil;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.telvirix.android.intent.ReaderIntents;

class ExternalBookmarksAction extends ReaderAction {
	ExternalBookmarksAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		// Enabled only while a book model is loaded, because launch needs the current book and a
		// bookmark made from it.
		return model.bookModel != null;
	}

	@Override
	protected void run(Object... params) {
		final Intent external = new Intent("android.fbreader.action.EXTERNAL_BOOKMARKS");
		final Intent internal = new Intent(reader.getApplicationContext(), BookmarksActivity.class);
		if (PackageUtil.canBeStarted(reader, external, true)) {
			try {
				launch(external);
			} catch (ActivityNotFoundException e) {
				launch(internal);
			}
		} else {
			launch(internal);
		}
	}

	private void launch(Intent intent) {
		ReaderIntents.putBook(intent, model.getCurrentBook());
		// The bookmark is created from the model with the arguments 80 and true as given.
		ReaderIntents.putBookmark(intent, model.createBookmark(80, true));
		ActivityUtil.startActivity(reader, intent);
	}
}
