/*
 * Hands the current book to the translator. The action is enabled only when a book is open and its
 * translations report a source.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.BookTranslations;
import org.geometerplus.fbreader.reader.ReaderApp;

public class TranslationAction extends ReaderAction {
	
	TranslationAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		// A null book short-circuits before the translations lookup.
		Book book = model.getCurrentBook();
		return
				book != null &&
						BookTranslations.of(book).getSource() != null;
	}

	@Override
	protected void run(Object... params) {
		Translator.translate(reader, model.getCurrentBook());
	}
}
