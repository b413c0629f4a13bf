/*
 * Looks up the current selection in a dictionary. When the lookup reports back through its
 * callback, the looked-up text gets the dictionary highlighting and the view repaints.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.reader.DictionaryHighlighting;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.fbreader.selection.TextSelection;

/**
 * 取词典一个字
 * 
 */
public class DictionaryAction extends ReaderAction {
	
	DictionaryAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final ReaderView fbView = model.getTextView();
		final DictionaryHighlighting dictionary = DictionaryHighlighting.get(fbView);
		final TextSelection selection = fbView.getSelection();
		// The view's dictionary highlighting and an active selection are both required; without
		// either one the action does nothing.
		if (dictionary == null || selection == null) {
			return;
		}
		// The boolean is true only when exactly one word is selected, and the selection's top and
		// bottom Y are passed along. The callback runs later, so it uses the view and highlighting
		// captured here.
		org.geometerplus.android.fbreader.dict.DictionaryLauncher.openTextInDictionary(reader, selection.getText(),
				fbView.getSelectedWordCount() == 1,
				fbView.getSelectionStartY(), fbView.getSelectionEndY(),
				new Runnable() {
					public void run() {
						fbView.addHighlighting(dictionary);
						model.getViewWidget().repaint();
					}
				});
		// The selection is cleared as soon as the launcher call returns, not inside the callback.
		fbView.clearSelection();
	}
	
}
