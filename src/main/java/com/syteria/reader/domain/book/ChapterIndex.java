/*
 * Maps a TilePage position to a chapter index, and an index to its PageTile.
 */
package com.syteria.reader.domain.book;

public abstract class ChapterIndex {

    public abstract int indexOf(TilePage position);

    public abstract int getCount();

    public abstract PageTile getChapter(int index);
}
