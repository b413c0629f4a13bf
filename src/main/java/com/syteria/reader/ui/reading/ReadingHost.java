package com.syteria.reader.ui.reading;

import android.view.View;

import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.TilePage;

/**
 * Contract between the reading UI parts and the page navigator: moving by page index and the
 * rollback point.
 */
public interface ReadingHost {

	/**
     * @return Current page index.
     */
    public int getCurrentPageIndex();
    
    /**
     * @return Total page count.
     */
    public int getPageCount();

    /** Whether the book is open and its current page is laid out. */
    public boolean isReady();

    /** The view of the current page, or null. */
    public View getCurrentPage();

    /** The same as getPageCount. */
    public int getCount();

    /**
     * @return Where the current page starts.
     */
    public TilePage getCurrentAnchor();

    public BookRange getCurrentRange();

	/**
	 * @return True if there is a rollback point to go back to.
	 */
	public boolean canRollBack();

	/** Remember the current page as the rollback point. */
	public void markRollbackPoint();

	/**
	 * Go back to the rollback point.
	 */
	public void rollBack();

	/**
	 * Scroll to next page.
	 */
	public void gotoNextPage();

	/**
	 * @return True if a rollback can be undone.
	 */
	public boolean canRollForward();

	/**
	 * Undo the last rollback.
	 */
	public void rollForward();

	/** Scroll to previous page. */
	public void gotoPrevPage();

	/**
	 * Turn to the next page, animated or at once.
	 */
	public void flipForward(boolean immediate);

	/**
	 * Turn to the previous page, animated or at once.
	 */
	public void flipBackward(boolean immediate);

	/**
	 * Add progress listener.
	 */
	public void addProgressListener(ProgressListener listener);

	/**
	 * Remove progress listener.
	 */
	public void removeProgressListener(ProgressListener listener);

	public void scrollTo(int index, boolean page);

	public void gotoPage(int pageIndex);

}
