package com.syteria.reader.domain.book;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A gallery (or an image sequence) on a page: cells the reader flips through, an optional strip
 * of thumbnails and titles (drawn by getTitleDrawable()).
 */
public abstract class GalleryData {

	/** Where the thumbnail strip sits; unknow when the gallery has none. */
	public enum ThumbnailPosition {
		left, right, top, bottom, unknow
	}

	public boolean needShadow;
	public boolean slideEnabled;
	public ThumbnailPosition thumbnailPosition = ThumbnailPosition.unknow;

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getActiveCell();

	public abstract void setActiveCell(int index);

	public abstract Rect getImageBoundary();

	public abstract Rect getImageListBoundary();

	public abstract Drawable getTitleDrawable();

	public abstract int getCellCount();

	public abstract PageItem getCell(int index);

	public abstract Rect getCellRect(int index);

	public abstract Segment getSelection(Point begin, Point end);

	public abstract int getThumbnailCount();

	public abstract PageItem getThumbnail(int position);

	/** The kind of a cell: image, video or GIF. */
	public abstract int getCellKind(int position);

	public abstract ArrayList getCellVideos();

	public abstract ArrayList getGifCells();

	public abstract ArrayList getImageCells();

	public abstract int getGifAlphaCount();
}
