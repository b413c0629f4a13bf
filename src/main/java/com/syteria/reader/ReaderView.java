/*
 * Declares what a reader screen exposes beyond page opening: opening a book, optionally with a
 * cover tile and picture; page navigation and cache reloads; display settings such as brightness,
 * font scale, margins and full screen; deferred work through runOnReady and runUnderCondition; and
 * app callbacks and side-page listeners, each registered and removed in pairs.
 */
package com.syteria.reader;

import android.graphics.drawable.Drawable;

import com.syteria.core.app.DismissMode;
import com.syteria.core.app.PageNode;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.ui.Indexed;
import com.syteria.reader.ui.PageOpener;
import com.syteria.reader.ui.general.PicView;

public interface ReaderView extends PageOpener {
	/**
	 * A listener type with no methods, passed to addSidePagesChangedListener and
	 * removeSidePagesChangedListener.
	 */
	public static interface SidePagesChangedListener {
		
	}
	
	public boolean isPageTurning();
	public void reloadPage();
	public void clearPageCache();
	public Drawable getBackgroundDrawable();
	public float[] getPageMargins();
	public Indexed getSettings();
	public void setBrightness(float brightness);
	public void addAppCallback(DismissMode callback);
	public void openBook(Book book);
	public void openBookWithCover(Book book, Tile firstTile, PicView pic);
	public void addSidePagesChangedListener(SidePagesChangedListener listener);
	public void setFontScale(float fontScale);
	public void setFullScreen(boolean isFullScreen);
	public void removeAppCallback(DismissMode callback);
	public void runOnReady(Runnable runnable);
	public void showMessage(String msg);
	public boolean runUnderCondition(PageNode condition, Runnable runnable);
	public void goToPage(int page);
	public void removeSidePagesChangedListener(SidePagesChangedListener listener);
}
