package com.syteria.reader.ui.reading;

import android.graphics.Rect;
import android.graphics.RectF;

import com.syteria.core.app.DismissMode;
import com.syteria.core.ui.ReadingItem;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ReaderView;
import com.syteria.reader.domain.audio.PlayTrigger;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.PageCounterProvider;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

import java.util.LinkedList;

/**
 * ReadingFeature is a high level interface to the reader/book module used by
 * the reading ui.
 */
public interface ReadingFeature extends PageCounterProvider, ReadingController2 {

    public void onReadingStart();


    public void onReadingStop();

    public boolean isReadingActive();

    public void setPosition(long position);

    public void setDismissMode(DismissMode mode);

    /**
     * Add a reading item to the view.
     * 
     * @param item
     */
    public void addItem(ReadingItem item);

    public void setAudioInfo(QzAudioInfo audioInfo);

    /**
     * Overload of setAudioInfo that also takes an index.
     */
    public void setAudioInfo(QzAudioInfo audioInfo, int index);

    public void playAudio(int index, PlayTrigger trigger);

    public void playVideo(QzVideoInfo videoInfo, Rect rect, int defImg);


    /**
     * The event when document tile change.
     * 
     * @param tile
     */
    @Override
    public void onTileChanged(Tile tile);

    public void setPageItem(PageItem pageItem, Rect contentRect);

    public void setTilePage(TilePage tilePage);

    public void setTocNode(TocNode node);

    public void setBookRange(BookRange range);

    public void addHighlightComment(HighlightComment comment);

    /**
     * Takes PageAnimationStyle, not PageAnimation. getPageAnimationStyle reads it back.
     */
    public void setPageAnimationStyle(PageAnimationStyle pageAnimationStyle);

    public void addEventListener(ReadingEventListener listener);

    public PageAnimationStyle getPageAnimationStyle();

    public void setNavigator(Navigator navigator);

    /**
     * The toolbar mode.
     */
    public ToolbarMode getToolbarMode();

    /**
     * Sets the toolbar mode.
     * 
     * @param mode
     */
    public void setToolbarMode(ToolbarMode mode);

    /**
     * Gets all annotations.
     */
    public LinkedList<Annotation> getAnnotations();

    /**
     * Gets the current page.
     */
    public Page2 getPage();

    /**
     * Gets current page index.
     */
    public int getPageIndex();

    /**
     * Returns the range given to setBookRange.
     */
    public BookRange getBookRange();

    public boolean isPaginated();
    public boolean isTwoPage();
    public boolean isFullScreen();
    public boolean isEditable();
    public boolean isSelectable();
    /**
     * TextSelectionView reads selection text from this drawable when its renderer has text for the
     * segment.
     */
    public PageDrawable getHighlights2();

    /**
     * Both overloads return an integer Rect, so a RectF input loses its fractional part.
     */
    public Rect mapRectF(RectF rectF);
    public Rect mapRect(Rect rect);
    public boolean canUndo();
    public boolean hasSelection();

    public void dismissMenus();

    public boolean isMenuVisible();

    public SelectionState getSelectionState();
    public void startAnimation();
    public void stopAnimation();
    public boolean isAnimating();

    public void setAudioListener(QzMultiCalloutViewBrowser.AudioListener listener);
    public void addParaAudio(ParaAudioItem item);
    /**
     * Takes a Runnable to run later. The interface does not say when or on which thread it runs.
     */
    public void queueAction(Runnable action);

    public void flushPending();
    public void setStatus(String status);
    public boolean isVisibleAt(int column, int row);
    public void lockPage();
    public void unlockPage();
    public void showMenus();
    public void setLoading(boolean loading);
    public boolean isReady();
    /**
     * There are two varargs overloads. A call with no arguments does not compile because it is
     * ambiguous between them.
     */
    public ReadingItem[] findItems(ReadingItem... anyItem);
    public ReadingItem[] findItems(Class<?>... itemClass);
    public void releaseResources();
    public void updateProgress();
    public void resetPage();
    public void clearCache();
    public void setPaused(boolean paused);
    public void refreshLayout(); 
    public void clearSelection();
    public void saveState();
    public void restoreState();
    public GalleryView getGalleryView(int invalidate, int forceUpdate);
    public int getTileIndex(Tile tile);
    public void disableReading();
    public void enableReading();
    public void setLabel(String label);
    public void commitChanges();
    public void clearPending();
    public DocPageView getPageView(int invokeNaviSwitch, int pageWidth);
    public ReadingItem[] removeItems(ReadingItem... anyItem);
    public boolean isPageVisible(int i);
    /**
     * Counterpart of addEventListener. Pass the same listener instance that was added.
     */
    public void removeEventListener(ReadingEventListener textSelectionObserver);
    /**
     * Counterpart of setAudioListener.
     */
    public void removeAudioListener(QzMultiCalloutViewBrowser.AudioListener audioListener);

    public void invalidateView();
    public void scrollToTop();

    public int getProgress();

    public int getColumnCount();
    public int getRowCount();

    public int getPageCount();

    /**
     * isDocumentLoaded, isBookOpen, isLoaded and isReady are separate queries. Each implementation
     * defines them on its own, so one does not imply another.
     */
    public boolean isDocumentLoaded();

    public int getPageWidth();

    public String getTitle2();

    public boolean isBookOpen();

    public float[] getZoomLevels();

    public void updateLayout();

    public DismissMode getDismissMode();

    public void setBrightness(float brightness);

    public float getBrightness();

    public boolean isLoaded();
    public Navigator getNavigator();

    public void invalidateCache();
    public PageScrollMode getPageScrollMode();

    /**
     * Also the fallback source of selection text when the page drawable's renderer has no text for
     * the segment.
     */
    @Override
    public Document getDocument();
    public ReaderView getReaderView();
    public Book getBook();
    public ReadingHost getHost();
}
