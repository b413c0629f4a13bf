/*
 * Opens TOCActivity and is enabled only while the open book has a non-empty table of contents.
 */
package org.geometerplus.android.fbreader;

import android.content.Intent;

import org.geometerplus.android.util.ActivityUtil;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.reader.ReaderApp;

class TOCAction extends ReaderAction {
	TOCAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	/**
	 * Static, so it can be called for any reader. It returns false for a null reader, a missing
	 * book model, or a contents tree without children.
	 */
	static boolean hasTOC(ReaderApp fbreader) {
		if (fbreader == null) {
			return false;
		}
		final BookModel bookModel = fbreader.bookModel;
		return bookModel != null && bookModel.TOCTree.hasChildren();
	}

	@Override
	public boolean isEnabled() {
		return hasTOC(model);
	}

	@Override
	protected void run(Object... params) {
		ActivityUtil.startActivity(reader, new Intent(reader.getApplicationContext(), TOCActivity.class));
	}
}
