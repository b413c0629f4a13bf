/*
 * Book cover view fixed to the cover grid size, laying out each child at the top-left corner with
 * its measured size and painting a default cover over everything for EPUB books or books of
 * unknown format. Every invalidation of the view, including one coming up from a child, clears
 * cacheValid, and the cached bitmap is recycled and dropped when the view leaves its window.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.FileFormat;

public class BlurredCoverView extends BookCoverView {

	private boolean epubOrUnknown = true;
	private Bitmap cachedBitmap = null;
	private boolean cacheValid = false;

	private final Drawable defaultCover;
	private final int coverWidth = Math.round(getResources().getDimension(
			R.dimen.general__shared__cover_grid_width));
	private final int coverHeight = Math.round(getResources().getDimension(
			R.dimen.general__shared__cover_grid_height));

	public BlurredCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setWillNotCacheDrawing(false);
		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		defaultCover = getResources().getDrawable(
				R.drawable.general__blurred_cover_view__default_cover);
	}

	public BlurredCoverView(Context context) {
		this(context, null);
	}

	@Override
	public void setCover(Book book) {
		// Sets the cover and records whether the format is EPUB or unknown.
		super.setCover(book);
		epubOrUnknown = book.getFileFormat() == FileFormat.UNKOWN
				|| book.getFileFormat() == FileFormat.EPUB;
	}

	@Override
	public void draw(Canvas canvas) {
		// For EPUB or unknown formats the default cover is painted after the children, so it covers them.
		super.draw(canvas);

		if (epubOrUnknown) {
			defaultCover.setBounds(0, 0, getWidth(), getHeight());
			defaultCover.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass is always measured against exactly the cover grid dimensions, whatever
		// the parent asked for; the view's own size is then resolved against the parent's spec, so
		// an AT_MOST width of 100 with a 120 cover width gives 100, while UNSPECIFIED keeps 120.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));
		int w = resolveSize(coverWidth, widthMeasureSpec);
		int h = resolveSize(coverHeight, heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(),
					child.getMeasuredHeight());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (cachedBitmap != null) {
			// Recycling frees the bitmap's pixels, so the field is nulled to keep a recycled
			// bitmap from being used again.
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// A child's invalidation reaches this view here, so it marks the cache invalid before
		// passing the request up.
		invalidate();
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		cacheValid = false;
	}

}
