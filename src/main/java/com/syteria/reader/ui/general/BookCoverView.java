package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.domain.bookshelf.Book;

/**
 * A book's cover in a shadow frame: the cover picture (a plain cover with the title and author,
 * coloured by the title), a mask colour over it and the download progress ring.
 */
public class BookCoverView extends FrameLayout {
	public enum FrameStyle {
		GRID,
		LIST
	}

	public enum CoverStatus {
		NORMAL
	}

	public enum CoverFormat {
		NORMAL
	}

	private static final int[] COVER_COLORS = { 0xff5b7fa6, 0xff8a6d4f, 0xff5f8f6a, 0xff9a5a6e, 0xff6c6a9c, 0xffa08840 };

	private final PicView coverView;
	private final CircleProgressDrawable progressDrawable;
	private int maskColor = Color.TRANSPARENT;
	private CoverStatus coverStatus = CoverStatus.NORMAL;
	private CoverFormat coverFormat = CoverFormat.NORMAL;

	public BookCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		coverView = new PicView(context);
		coverView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressDrawable = new CircleProgressDrawable(context);
		setBackgroundResource(R.drawable.general__shared__cover_shadow);
	}

	/** The picture of the cover. */
	public PicView getCoverView() {
		return coverView;
	}

	public void setCover(Book book) {
		coverView.setImageDrawable(book == null ? null : new PlainCover(book.getTitle(), book.getAuthor()));
	}

	/** The download progress 0..1 with a ring, paused or not; below 0 hides the ring. */
	public void setProgress(float progress, boolean paused) {
		progressDrawable.setProgressState(progress, !paused, true);
		invalidate();
	}

	public void setDownloadProgress(float progress, boolean paused) {
		setProgress(progress, paused);
	}

	public void setMaskColor(int color) {
		maskColor = color;
		invalidate();
	}

	public void setCoverFrameStyle(FrameStyle style) {
		// A list row's cover sits in a thinner frame than a grid cell's.
		final int inset = DensityUtil.dip2px(getContext(), style == FrameStyle.LIST ? 1 : 3);
		setPadding(inset, inset, inset, inset);
	}

	public void setCoverFrameStatus(CoverStatus status) {
		coverStatus = status;
		refreshDrawableState();
	}

	public void setCoverFrameFormat(CoverFormat format) {
		coverFormat = format;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final Rect inner = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		if (Color.alpha(maskColor) != 0) {
			canvas.save();
			canvas.clipRect(inner);
			canvas.drawColor(maskColor);
			canvas.restore();
		}
		if (progressDrawable.isInProgress(0)) {
			final int size = Math.min(inner.width(), inner.height()) / 2;
			final Rect ring = new Rect();
			Gravity.apply(Gravity.CENTER, size, size, inner, ring);
			progressDrawable.setBounds(ring);
			progressDrawable.draw(canvas);
		}
	}

	/** A cover drawn from the title: a colour picked by the title, the title and the author. */
	private class PlainCover extends Drawable {
		private final int color;
		private final TextDrawable titleText;
		private final TextDrawable authorText;

		PlainCover(String title, String author) {
			final String name = title == null ? "" : title;
			color = COVER_COLORS[Math.abs(name.hashCode()) % COVER_COLORS.length];
			titleText = new TextDrawable(getContext());
			titleText.setText(name);
			titleText.setTextColor(Color.WHITE);
			titleText.setTextSize(14);
			authorText = new TextDrawable(getContext());
			authorText.setText(author == null ? "" : author);
			authorText.setTextColor(0xccffffff);
			authorText.setTextSize(10);
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect b = getBounds();
			canvas.save();
			canvas.clipRect(b);
			canvas.drawColor(color);
			final int pad = Math.max(2, b.width() / 10);
			final int width = Math.max(1, b.width() - 2 * pad);
			titleText.setLayoutWidth(width);
			authorText.setLayoutWidth(width);
			titleText.setBounds(b.left + pad, b.top + pad, b.left + pad + width, b.top + pad + titleText.getIntrinsicHeight());
			titleText.draw(canvas);
			final int authorTop = b.bottom - pad - authorText.getIntrinsicHeight();
			authorText.setBounds(b.left + pad, authorTop, b.left + pad + width, b.bottom - pad);
			authorText.draw(canvas);
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}
}
