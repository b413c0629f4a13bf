/*
 * Exposes one comic frame as a page tile. The constructor maps the frame number to its chapter,
 * and each call reads that chapter's first page from the engine again. Width and height come from
 * the page's first frame box, and render draws the page into a new ARGB bitmap.
 */
package com.syteria.reader.domain.epub;

import android.graphics.Bitmap;

import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.epublib.QzeBook;
import com.syteria.kernel.epublib.QzePage;
import com.syteria.reader.domain.book.PageTile;
import com.syteria.reader.domain.book.TilePage;

/**
 * One frame of a comic book: the first page of the chapter that holds it.
 */
public class ComicFrame extends PageTile {

	private final QzeBook book;
	private final long chapter;

	public ComicFrame(QzeBook book, int frame) {
		this.book = book;
		this.chapter = book.getChapterIndexOfFrame(frame);
	}

	private QzePage page() {
		return book.getPageOfChapterEx(chapter, 0);
	}

	@Override
	public int getWidth() {
		QzePage page = page();
		// A missing page gives 0. The size is that of the first frame box on the page, not of the
		// whole page.
		return page == null ? 0 : page.getFrameBoxOnPage(0).toRect().width();
	}

	@Override
	public int getHeight() {
		QzePage page = page();
		return page == null ? 0 : page.getFrameBoxOnPage(0).toRect().height();
	}

	@Override
	public TilePage getSource() {
		return new BookPosition(chapter, 0, 0);
	}

	@Override
	public Bitmap render(int width, int height) {
		// Each side is clamped to at least 1 because createBitmap rejects a zero size. When the
		// page is missing, the blank bitmap is still returned.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		QzePage page = page();
		if (page != null) {
			QzFlowRenderOption option = new QzFlowRenderOption();
			option.mWidth = bitmap.getWidth();
			option.mHeight = bitmap.getHeight();
			option.mBitmap = bitmap;
			page.render(option);
		}
		return bitmap;
	}
}
