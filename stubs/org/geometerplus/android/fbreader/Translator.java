// Stand-in for the org.geometerplus reader engine (not available): hands the selected text (or,
// without a selection, the book's title) to the device's translator through the framework.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Intent;

import org.geometerplus.android.util.ActivityUtil;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public abstract class Translator {
	public static void translate(Activity activity, Book book) {
		final String selected = ((ReaderApp) ZLApplication.Instance()).getTextView().getSelectedText();
		ActivityUtil.startActivity(activity, new Intent(Intent.ACTION_TRANSLATE)
				.putExtra(Intent.EXTRA_TEXT, selected.length() > 0 ? selected : book.getTitle()));
	}
}
