package com.syteria.reader.common.webservice.book;

/**
 * One entry of a store book's table of contents, with the preview of its latest child.
 */
public class TocEntry extends BookBase {
    public String mTitle;
    public String mPreview;
    public TocEntry[] mChildToc;
}
