/*
 * Describes a page by its Segment, a float start and end, and a title.
 */
package com.syteria.reader.domain.book;

public abstract class PageInfo {

    public abstract Segment getSegment();

    public abstract float getStart();

    public abstract float getEnd();

    public abstract String getTitle();
}
