/*
 * Starts a full-text search screen seeded with the currently selected text, passed as the "text"
 * extra.
 */
package org.geometerplus.android.fbreader;

import android.content.Intent;

import com.velrevio.TextSearchActivity;

import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;

/**
 * 全文搜索
 * 
 */
public class TextSearchAction extends ReaderAction {
	
	TextSearchAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final ReaderView fbView = model.getTextView();
		final String selectedText = fbView.getSelectedText();
		fbView.clearSelection();
		Intent intent = new Intent(reader.getApplication(), TextSearchActivity.class);
		intent.putExtra("text", selectedText);
		// The activity is started from the application context rather than an activity, which
		// Android allows only with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		reader.getApplication().startActivity(intent);
	}
	
}
