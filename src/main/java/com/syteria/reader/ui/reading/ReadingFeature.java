package com.syteria.reader.ui.reading;

import android.graphics.Rect;
import android.graphics.RectF;

import android.graphics.drawable.Drawable;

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
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.PageCounterProvider;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ReadingFeature is a high level interface to the reader/book module used by
 * the reading ui.
 */
public interface ReadingFeature extends PageCounterProvider, ReadingController2 {

    /* reading lifecycle */

    /** Clears the reading controller's overlays (or the active paragraph-audio panel). */
    public void onReadingStart();

    /** Releases one scroll lock of the reading controller. */
    public void onReadingStop();

    public boolean isOpen();

    public void dispatchVisibilityChanged(boolean visible);

    /** Re-lays the pages out (paging is enabled again). */
    public void refreshView();

    public void refreshState();

    public void refreshPageState();

    public void goUp();

    /* page turning and positions */

    public void pageForward();

    public void pageBackward();

    public void scrollForward(Runnable startedAction, Runnable completedAction);

    public void scrollBackward(Runnable startedAction, Runnable completedAction);

    public void jumpToOffset(long pageIndex);

    public void setInitialTarget(Tile tile);

    public void setInitialTarget(TilePage tilePage);

    public void setInitialTarget(BookRange range);

    public void jumpToToc(TocNode node);

    public void goToLastPage();

    /** The return point for the rollback: canReturn/goForward go back to it, canGoForward/goBack undo that. */
    public void rememberReturnPosition();

    public boolean canReturn();

    public boolean canGoForward();

    public void goBack();

    public void goForward();

    public Page2 getCurrentPage();

    public int getPageIndex();

    /**
     * The range of the current page.
     */
    public BookRange getCurrentPosition();

    public int getPageNumber(Tile tile);

    public PageScrollMode getPageScrollMode();

    public void disableScroll();

    public void enableScroll();

    public boolean isScrollEnabled();

    /* page views and drawables */

    /**
     * TextSelectionView reads selection text from this drawable when its renderer has text for the
     * segment.
     */
    public PageDrawable getPageDrawable();

    public DocPageView getPageView(int x, int y);

    public GalleryView getGalleryAt(int x, int y);

    public GalleryData getGalleryData(int index);

    /**
     * Both overloads return an integer Rect, so a RectF input loses its fractional part.
     */
    public Rect mapRectFToScreen(RectF rectF);
    public Rect mapRectToScreen(Rect rect);

    public int getReadingWidth();

    public int getReadingHeight();

    public int getPageSpacing();

    /* selection and highlights */

    public Rect getSelectionStartIndicatorBounds();

    public Rect getSelectionEndIndicatorBounds();

    public void setSelection(Segment selection);

    public void applySelection(Segment selection);

    public boolean hasSelection();

    public boolean isEditing();

    public Segment getSelectionAt(int x, int y);

    public Segment getSelectionInRect(int left, int top, int right, int bottom);

    public int getSelectionIndex(Segment selection);

    public Rect[] getSelectionRects(Segment segment);

    public boolean isPointInside(int x, int y);

    public boolean isNearPoint(int x, int y);

    public void setSelectionDrawable(Drawable drawable);

    public void setShowSelectionIndicators(boolean visible);

    public void addHighlight(Segment selection, ReadingIcon style);

    public void removeHighlight(Segment selection, ReadingIcon style);

    public void setAnnotations(Annotation[] annotations);

    public void updateHighlightComment(HighlightComment comment);

    public LinkedList<Annotation> getPageMarks();

    public void toggleBookmark();

    /** Selection lock: applySelection is ignored while the count is above zero. */
    public void increaseAsteroidsCount();

    public void decreaseAsteroidsCount();

    public void onTextAction(PageItem pageItem, Rect contentRect);

    /* gestures */

    /**
     * Add a reading item to the view.
     *
     * @param item
     */
    public void addFeature(ReadingItem item);

    /**
     * There are three varargs lookups. A call with no arguments does not compile because it is
     * ambiguous between them.
     */
    public ReadingItem[] getFeaturesByClass(Class<?>... itemClass);
    public ReadingItem[] findFeatures(ReadingItem... anyItem);
    public ReadingItem[] removeFeatures(ReadingItem... anyItem);

    /**
     * Takes a Runnable to run once the reading view is idle.
     */
    public void postIdle(Runnable action);

    /* modes */

    public boolean hasFlag(int flag);

    public boolean updateFlags(int add, int remove);

    /* audio and video */

    public void prepareAudio(QzAudioInfo audioInfo);

    public void playAudio(QzAudioInfo audioInfo, int index);

    public void playParaAudio(int index, PlayTrigger trigger);

    public void pauseAudio();

    public void onPlayTrigger(int type, PlayTrigger trigger);

    public boolean canAutoFlip();

    public void onVideoSelected(QzVideoInfo videoInfo, Rect rect, int defImg);

    public void showCallout(QzMultiCalloutViewBrowser.AudioListener listener);
    /**
     * Counterpart of showCallout.
     */
    public void hideCallout(QzMultiCalloutViewBrowser.AudioListener audioListener);

    public void hideCallout(ParaAudioItem item);

    public void activate();

    public void refreshPages();

    /* settings */

    public ReadingSettings getSettings();

    public ThemeMode getTheme();

    public void setTheme(ThemeMode theme);

    public boolean isNightMode();

    public void setNightMode(boolean nightMode);

    public int getBackgroundColor();

    public boolean increaseFontSize();

    public boolean decreaseFontSize();

    public String getBookUri();

    public void setFontFamily(String fontFamily);

    public void releaseFonts();

    /**
     * Takes PageAnimationStyle, not PageAnimation. getPageFlippingEffect reads it back.
     */
    public void setPageFlippingEffect(PageAnimationStyle pageAnimationStyle);

    public PageAnimationStyle getPageFlippingEffect();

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

    /** Brightness mode; in night mode the night values are used. */
    public DismissMode getDismissMode();

    public void setDismissMode(DismissMode mode);

    /** Brightness, within getMarginArray(). */
    public float getScale();

    public void setScale(float brightness);

    /** The brightness range {min, max}. */
    public float[] getMarginArray();

    public boolean isSettingEnabled();

    public boolean isVolumeKeyPagingEnabled();

    public void closeNavigation();

    public boolean isSmoothScroll();

    public boolean isTabletDevice();

    public boolean isDoublePageLayout();

    public boolean isWideLayout();

    public boolean isDoublePage();

    /* search */

    /** Shows the search panel, empty. */
    public void clearSearch();

    public boolean isSearchVisible();

    public void closeSearch();

    public void resumeSearch();

    public void pauseSearch();

    public void showScrollMessage(String message);

    /** Searches the book for a keyword. */
    public void showMessage(String keyword);

    /** Whether the selection is locked (see increaseAsteroidsCount). */
    public boolean isLocked();

    /* listeners */

    public void addEventListener(ReadingEventListener listener);

    /**
     * Counterpart of addEventListener. Pass the same listener instance that was added.
     */
    public void removeEventListener(ReadingEventListener textSelectionObserver);

    public int getPageCount();

    /**
     * Also the fallback source of selection text when the page drawable's renderer has no text for
     * the segment.
     */
    @Override
    public Document getDocument();
    public ReaderView getReaderView();
    public Book getBook();
    public ReadingHost getReadingHost();
}
