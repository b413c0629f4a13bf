// Stand-in for the org.geometerplus reader engine (not available): the reader application, with
// the open book, its model and text view, the page widget, the colour presets and the jump-back
// history.
package org.geometerplus.fbreader.reader;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.network.sync.SyncData;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public abstract class ReaderApp extends ZLApplication {
	public interface SyncNotifier {
		void showMissingBookNotification(SyncData.ServerBookInfo info);
	}

	private final Context context;
	public volatile BookModel bookModel;
	public final Presets presets;
	protected Book book;
	private final ReaderView textView;
	private ZLAndroidWidget widget;
	private Activity window;
	protected final LinkedList<FixedTextPosition> jumpBackStack = new LinkedList<FixedTextPosition>();
	public SyncNotifier syncNotifier;

	protected ReaderApp(Context context) {
		this.context = context.getApplicationContext();
		presets = new Presets(this.context);
		textView = new ReaderView(this);
	}

	public Context getContext() {
		return context;
	}

	public ReaderView getTextView() {
		return textView;
	}

	public ZLAndroidWidget getViewWidget() {
		return widget;
	}

	/** The activity that shows the book and its page widget. */
	public void setWindow(Activity window, ZLAndroidWidget widget) {
		this.window = window;
		this.widget = widget;
	}

	public Book getCurrentBook() {
		return book;
	}

	/** The last chapter starting at or before a paragraph. */
	public TocTree chapterOf(int paragraph) {
		TocTree chapter = null;
		if (bookModel != null) {
			for (TocTree t : bookModel.TOCTree) {
				if (t.getReference() != null && t.getReference().ParagraphIndex <= paragraph) {
					chapter = t;
				}
			}
		}
		return chapter;
	}

	/** A bookmark (not yet saved) at the start of the page, with up to maxLength characters of its text. */
	public Bookmark createBookmark(int maxLength, boolean visible) {
		final TextPosition start = textView.getStartCursor();
		final Bookmark bookmark = new Bookmark();
		bookmark.BookId = book.getId();
		bookmark.BookTitle = book.getTitle();
		bookmark.ParagraphIndex = start.getParagraphIndex();
		bookmark.ElementIndex = start.getElementIndex();
		bookmark.CharIndex = start.getCharIndex();
		final String text = bookModel.getTextModel().getParagraph(start.getParagraphIndex());
		final int from = Math.min(start.getElementIndex(), text.length());
		bookmark.myOriginalText = text.substring(from, Math.min(text.length(), from + maxLength));
		bookmark.EndParagraphIndex = start.getParagraphIndex();
		bookmark.EndElementIndex = from + bookmark.myOriginalText.length();
		return bookmark;
	}

	/** Reads the notes again and redraws the page. */
	public void refresh() {
		textView.refreshHighlightings();
		if (widget != null) {
			widget.repaint();
		}
	}

	public boolean jumpBack() {
		if (jumpBackStack.isEmpty()) {
			return false;
		}
		textView.gotoPosition(jumpBackStack.pop());
		if (widget != null) {
			widget.repaint();
		}
		return true;
	}

	public void closeWindow() {
		if (window != null) {
			window.finish();
		}
	}
}
