package com.syteria.reader.ui.reading;

/**
 * Supplies a Page for a given page index.
 */
public abstract class PageProvider {
    public abstract Page getPage(int pageIndex);
}
