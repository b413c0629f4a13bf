package com.syteria.reader.ui.reading;

import com.syteria.reader.domain.book.TilePage;

/**
 * Contract between the reading UI parts and the view that shows a TilePage.
 */
public interface ReadingHost {

	/**
     * @return Current page index.
     */
    public int getCurrentIndex();
    
    /**
     * @return Total page count.
     */
    public int getPageCount();

    /**
     * @return Loaded document.
     */
    public TilePage getDocument();

	/**
	 * @return Whether the reading view is in night mode.
	 */
	public boolean isNightMode();

	/** Hide all menus */
	public void hideMenus();

	/**
	 * Refresh current view.
	 */
	public void refreshView();

	/**
	 * Scroll to next page.
	 */
	public void nextPage();

	/**
	 * @return True if can turn to next page.
	 */
	public boolean canTurnPage();

	/**
	 * @return Whether the reading view is in full screen.
	 */
	public boolean isFullscreen();

	/**
	 * Save current reading state.
	 */
	public void saveState();

	/** Restore reading state. */
	public void restoreState();

	/**
	 * Stop rendering and exit reader.
	 */
	public void closeReader();

	/**
	 * Set whether reading view is editable.
	 */
	public void setEditable(boolean editable);

	/**
	 * Set whether reading view is selectable.
	 */
	public void setSelectable(boolean selectable);

	/**
	 * Add progress listener.
	 */
	public void addProgressListener(ProgressListener listener);

	/**
	 * Remove progress listener.
	 */
	public void removeProgressListener(ProgressListener listener);

	public void scrollTo(int index, boolean page);

	/**
	 * Document and editable flag are set in one call.
	 */
	public void setDocument(TilePage document, boolean editable);

	public void setPageIndex(int pageIndex);

}
