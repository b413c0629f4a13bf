/*
 * A read-only view of one entry: its enabled flag, position, title, level, location, start page
 * and children; TocNavigator walks these by level and isEnabled.
 */
package com.syteria.reader.domain.book;

/**
 * A table-of-contents node, which may contain child nodes.
 */
public abstract class TocNode {

    public abstract boolean isEnabled();

    public abstract TilePage getPosition();

    public abstract String getTitle();

    public abstract int getLevel();

    public abstract BookRange getLocation();

    public abstract int getStartPage();

    public abstract int getChildCount();

    public abstract TocNode[] getChildren();

}
