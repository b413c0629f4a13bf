/*
 * Abstract Android Drawable for one rendered book page: subclasses answer layout and hit-test
 * queries and paint content in onDrawContent, while this class runs the frame around that call.
 * drawWithTime translates to the drawable bounds, prepares the shared text paint, draws the
 * content, then adds a delayed label after a run of drawFallback frames and blends a fading
 * snapshot made by prepareFadeSnapshot. The invalidated, needsRedraw, startTime and fade fields
 * carry state from one frame to the next. A page-background bitmap is cached in static fields
 * shared by every instance, and the methods that build it assert they run on the main thread.
 */
package com.syteria.reader.domain.book;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import com.syteria.core.ui.DensityUtil;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzStream;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.kernel.epublib.QzeExercise;
import com.syteria.kernel.epublib.QzeMultiCallout;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.ui.general.UiUtils;
import com.syteria.reader.ui.reading.paraaudios.ParaAudiosInfo;

import java.util.ArrayList;

public abstract class PageDrawable extends Drawable {
	/**
	 * Static handler bound to the main looper, so work passed to postToMain runs on the main
	 * thread whichever thread posts it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private int pageWidth = 0;
	private int pageHeight = 0;
	private Rect pageBounds = new Rect();
	/**
	 * Time of the first frame in the current run of fallback frames, or -1 when no run is in
	 * progress.
	 */
	private long startTime = -1;
	/**
	 * Set by drawFallback during a frame and cleared at the end of every drawWithTime, so it only
	 * reports whether the frame just drawn was a fallback.
	 */
	private boolean needsRedraw = false;
	/**
	 * True once invalidateSelf has been called since the current frame began; the fade branch of
	 * drawWithTime reads it.
	 */
	private boolean invalidated = false;
	/**
	 * The fade animation, snapshot, its paint and the transformation are created together in
	 * prepareFadeSnapshot and cleared together when the fade ends.
	 */
	private AlphaAnimation fadeAnimation = null;
	private Bitmap snapshot = null;
	private Paint snapshotPaint = null;
	private Transformation transformation = null;
	
	/**
	 * Static background cache keyed by the background drawable's identity plus the bitmap's width
	 * and height, shared across every page instance.
	 */
	private static Drawable cachedDrawable = null;
	private static Bitmap cachedBitmap = null;
	
	/**
	 * Shared paint whose colour and text flags are reset at the start of each frame, so subclass
	 * changes do not carry over.
	 */
	protected final Paint textPaint = new Paint();
	protected final Typeface serifFont = ReaderEnvironment.getInstance().getTertiaryTypeface();
	protected final Typeface sansFont = ReaderEnvironment.getInstance().getPrimaryTypeface();

	public abstract int getPageIndexAt(Point p1);
	public abstract Point getPointOf(Segment text);
	public abstract String getTextOf(Segment seg);
	public abstract String getContentOf(Segment seg);
	public abstract int getParagraphCount();
	public abstract ParagraphModel getHitTarget(android.graphics.Point pt);
	public abstract int getSectionCount();
	public abstract int getTotalPages();
	public abstract int getPageCount();
	public abstract int getTextRunCount();
	public abstract int getSentenceCount();
	public abstract int getWordCount();
	public abstract int getCharCount();
	public abstract boolean isLayoutReady();
	public abstract void reflow();
	public abstract Segment getPositionBetween(android.graphics.Point pt1, android.graphics.Point pt2);
	public abstract Rect[] getRectsOf(Segment seg);
	public abstract boolean isTruncated();
	public abstract Segment getCurrentPosition();
	public abstract BookRange getRenderer();
	public abstract int getStartOffset();
	public abstract Rect getRectForIndex(int idx, int dropCapHeight);
	public abstract Rect getTextRunRect(int idx);
	public abstract Rect getSelectionRect(int idx);
	public abstract RegionModel getNoteAt(int x);
	public abstract Point getPixelOf(Segment text);
	public abstract long getLayoutVersion();
	public abstract ModelSource getLineAt(int position);
	public abstract Bitmap renderPageBitmap(int index, Rect region);
	public abstract Bitmap renderRegion(int x, int y, Rect region, QzeExercise selection);
	public abstract Rect mapRectToPage(Rect original);
	public abstract Rect mapRectFromPage(Rect original);
	public abstract Rect getImageRect(int index);
	public abstract Rect getMarginRect(int index);
	public abstract Rect getLinkRect(int index);
	public abstract Rect getIconRect(int index);
	public abstract Bitmap getSnapshotAt(android.graphics.Point pt);
	public abstract AudioHitArea getAudioHitAt(android.graphics.Point pt);
	public abstract void clearCache();
	public abstract Bitmap renderCallout(int anchorX, int anchorY, Rect region, QzeMultiCallout callout, String subIdx);
	public abstract ParaAudiosInfo getParaAudioAt(int index);
	public abstract PageGroup getPageGroup(int index);
	public abstract int getLineHeight(int line);
	protected abstract void invalidateLayout();
	/**
	 * Called by drawWithTime with the canvas already translated to the bounds origin and textPaint
	 * already coloured; the label and fade overlays are drawn after it returns.
	 */
	protected abstract void onDrawContent(Canvas canvas, long timeMs);
	public abstract PageLayout[] getLayers(int pageIndex);
	public abstract GalleryData getTextRun(int index);

	public abstract TilePage createFlowPage(int pageWidth, String a_pageHtml, String originalPath, QzFlowPosition a_position);
	
	public abstract int getLineIndexAt(android.graphics.Point pt);
	public abstract int getOffsetAt(android.graphics.Point pt);
	public abstract int getCharIndexAt(android.graphics.Point pt);
	public abstract int getWordIndexAt(android.graphics.Point pt);
	public abstract int getPageIndexOf(Segment seg);
	
	public abstract int getFontSizeAt(android.graphics.Point pt);
	public abstract QzVideoInfo getVideoInfo(int index);
	public abstract int getAnchorAt(android.graphics.Point pt);
	public abstract Segment getSpanAt(android.graphics.Point pt);
	public abstract int getLineCount();
	public abstract int getVisibleLineCount();

	public abstract GifPage getDecoration(int index);
	public abstract GifPage getUnderline(int index);
	public abstract String getTitle();
	public abstract Section getPageInfo(int pageIndex);
	public abstract GalleryData getTextRunAt(int textRunIndex);
	public abstract QzStream openStream(String src);
	public abstract boolean isLoadCancelled();
	public abstract boolean isPageLoaded();
	public abstract byte[] readBytes(String src);

	public abstract Rect getParagraphRect(int index);
	public abstract StyleConfig getPageStyle();
	public abstract int getPageHeightPx();
	public abstract int getColumnCount();
	public abstract int getRowCount();
	public abstract Rect getViewport();
	public abstract Rect getRectOfParagraph(int paragraphIndex);
	public abstract int getColorCount();
	public abstract Column getStyleAt(int paraIndex);
	public abstract void setHighlighted(StyleConfig style, boolean highlight);
	public abstract ArrayList<Bitmap> renderAll(int pageIndex2, int sentenceIndex, String a_contents, int type, Rect rect, QzeExercise selection, String href, String base);
	public abstract Bitmap renderRegionSingle(int a_page, int a_sentence, String a_contents, int a_type, Rect rect_, QzeExercise selection, String href, String base);
	public abstract PageMetrics getTheme();

	public abstract BitmapItem getImageAt(int x);
	public abstract ImageItem getLinkAt(int index);
	public abstract Rect getFootnoteRect(int i);
	public abstract Rect getBorderRect(int i);
	public abstract Rect getTableRect(int i);
	public abstract Rect getCaptionRect(int i);
	public abstract Rect getCellRect(int i);
	public abstract Rect getBlockRect(int i);
	
	public PageDrawable() {
		super();
	}
	
	/**
	 * Receives the internal pageBounds rect after it is updated; the default does nothing.
	 */
	protected void onBoundsChanged(Rect a_rect) {
	}

	public void setPageWidth(int a_pageWidth) {
		this.pageWidth = a_pageWidth;
	}

	public void setPageHeight(int a_pageHeight) {
		this.pageHeight = a_pageHeight;
	}
	
	/**
	 * Rect.set copies the coordinates, so later changes to the caller's rect do not reach
	 * pageBounds.
	 */
	public void setPageBounds(Rect a_bounds) {
		pageBounds.set(a_bounds);
		onBoundsChanged(pageBounds);
	}

	public final boolean isInvalidated() {
		return invalidated;
	}
	
	public final void drawWithTime(Canvas a_canvas, long a_time) {
		// Cleared first so that only invalidateSelf calls made during this frame count in the fade
		// check below.
		invalidated = false;
		
		// Returns before save, so the canvas is left untouched when loading was cancelled or the
		// style is pressed.
		if (this.isLoadCancelled() || this.getPageStyle().pressed)
			return;
		
		a_canvas.save();
		a_canvas.translate(getBounds().left, getBounds().top);
		
		final StyleConfig pageStyle = getPageStyle();
		// A top colour of 0 is treated as unset and replaced by gray 0x666666.
		textPaint.setColor(pageStyle.top == 0 ? Color.rgb(0x66, 0x66, 0x66) : pageStyle.top);
		textPaint.setSubpixelText(true);
		textPaint.setAntiAlias(true);

		onDrawContent(a_canvas, a_time);

		// The label waits out 300 ms of uninterrupted fallback frames: if fallback frames start at
		// t=1000, the label first appears on a fallback frame at t>=1300, and any normal frame in
		// between resets startTime to -1.
		if (needsRedraw) {
			if (startTime < 0)
				startTime = a_time;

			if (a_time - startTime >= 300 && pageStyle.label != null) {
				textPaint.setTypeface(sansFont);
				// The label size is 1.2 times the style's right value, rounded; for example 20
				// gives 24.
				textPaint.setTextSize(Math.round(pageStyle.right * 1.2));
				UiUtils.drawEllipsizedText(a_canvas, pageStyle.label, new RectF(0, 0, getBounds().width(), getBounds().height()), Gravity.CENTER, textPaint);
			}

		} else
			startTime = -1;

		needsRedraw = false;
		
		// An ended fade frees its snapshot. A fade that has started keeps running. A fade that has
		// not started waits while content keeps invalidating during the frame, drawing the
		// snapshot at its paint's default full opacity instead.
		if (fadeAnimation != null) {
			if (fadeAnimation.hasEnded()) {
				snapshot.recycle();
				snapshot = null;
				snapshotPaint = null;
				transformation = null;
				fadeAnimation = null;

			} else if (!invalidated || fadeAnimation.hasStarted()) {
				if (!fadeAnimation.hasStarted())
					fadeAnimation.start();

				// The alpha runs from 1 to 0, so a transformation alpha of 0.5 gives
				// Math.round(127.5) = 128.
				fadeAnimation.getTransformation(a_time, transformation);
				snapshotPaint.setAlpha(Math.round(transformation.getAlpha() * 255));
				a_canvas.drawBitmap(snapshot, 0, 0, snapshotPaint);
				// Requests another frame so the fade keeps advancing; the flag this sets is
				// cleared again when that frame starts.
				invalidateSelf();

			} else
				a_canvas.drawBitmap(snapshot, 0, 0, snapshotPaint);
		}
		
		a_canvas.restore();
	}

	@Override
	public final void draw(Canvas a_canvas) {
		// Plain draw always reports time 0, so the 300 ms label delay can never elapse this way;
		// timed effects need callers that use drawWithTime with advancing times.
		this.drawWithTime(a_canvas, 0);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		// Reports the page as fully covering its bounds.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void invalidateSelf() {
		super.invalidateSelf();
		// Recorded so drawWithTime can tell whether the content requested another frame while it
		// was being drawn.
		invalidated = true;
	}


	/**
	 * Captures the current page into an RGB_565 bitmap and arms a fade from it. Nothing happens
	 * while a fade is already active, and the capture goes through draw, so it uses time 0.
	 */
	protected void prepareFadeSnapshot() {
		if (fadeAnimation == null) {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapCache.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.RGB_565);
				final Canvas canvas = new Canvas(bitmap);
				// Cancels the bounds translation drawWithTime applies, so the snapshot's top-left
				// matches the bitmap's origin.
				canvas.translate(-getBounds().left, -getBounds().top);
				draw(canvas);
			} catch (Throwable e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}

			if (bitmap != null) {
				snapshot = bitmap;
				transformation = new Transformation();

				snapshotPaint = new Paint();
				// Fades the snapshot from opaque to transparent over 500 ms; the zero sizes passed
				// to initialize do not affect an alpha animation.
				fadeAnimation = new AlphaAnimation(1, 0);
				fadeAnimation.setDuration(500);
				fadeAnimation.initialize(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Paints the background drawable sized to the theme's page, or plain white when there is none,
	 * as a placeholder for content that is not ready.
	 */
	protected void drawFallback(Canvas canvas) {
		assert isOnMainThread();
		final int pageWidth = getTheme().width;
		final int pageHeight = getTheme().height;
		final Drawable pageBackground = getPageStyle().background;
		
		if (pageBackground != null) {
			pageBackground.setBounds(0, 0, pageWidth, pageHeight);
			pageBackground.draw(canvas);
		} else {
			canvas.drawColor(Color.WHITE);
		}					
		
		// Marks this as a fallback frame for the label timer and requests a redraw so real content
		// can replace the placeholder.
		needsRedraw = true;
		invalidateSelf();		
	}

	/**
	 * Returns the static bitmap shared by all pages; it is null until first built and stays null
	 * while the background drawable is null.
	 */
	protected Bitmap getCachedBitmap() {
		return cachedBitmap;
	}

	/**
	 * Returns false when the cache already holds the current background drawable at the theme's
	 * width and height; otherwise rebuilds it and returns true.
	 */
	protected boolean updateCachedBitmap() {
		assert isOnMainThread();
		final int pageWidth = getTheme().width;
		final int pageHeight = getTheme().height;
		final Drawable pageBackground = getPageStyle().background;
		
		if (PageDrawable.cachedDrawable == pageBackground &&
				PageDrawable.cachedBitmap != null &&
				PageDrawable.cachedBitmap.getWidth() == pageWidth &&
				PageDrawable.cachedBitmap.getHeight() == pageHeight)
			return false;
		else {
			if (PageDrawable.cachedBitmap != null) {
				// Hold the old bitmap's lock while it is recycled and rebuilt.
				synchronized (PageDrawable.cachedBitmap) {
					// Running inside the old bitmap's monitor satisfies the lock assertion at the
					// top of rebuildCachedBitmap.
					rebuildCachedBitmap();					
				}
			} else {
				rebuildCachedBitmap();			
			}
			return true;
		}
	}
	
	/**
	 * Callers must hold the old bitmap's lock, as asserted, because it is recycled here before the
	 * replacement is drawn.
	 */
	protected void rebuildCachedBitmap() {
		assert cachedBitmap == null || Thread.holdsLock(cachedBitmap);
		
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		cachedDrawable = null;
		
		final int pageWidth = getTheme().width;
		final int pageHeight = getTheme().height;
		final Drawable pageBackground = getPageStyle().background;
	
		// With no background drawable the cache stays empty, so every later updateCachedBitmap
		// call finds a null bitmap, rebuilds again and returns true.
		if (pageBackground == null) {
			return;
		}

		final Bitmap bitmap = BitmapCache.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
		final Canvas canvas = new Canvas(bitmap);			
		pageBackground.setBounds(0, 0, pageWidth, pageHeight);
		pageBackground.draw(canvas);
	
		cachedDrawable = pageBackground;
		cachedBitmap = bitmap;
	}

	/**
	 * Draws into the top margin band, using a_maxHeight as a width cap. With width 600, left and
	 * right margins of 40 and a_maxHeight of 200, LEFT gravity gives x 40..240 and any other
	 * gravity gives 360..560.
	 */
	protected void drawTopText(Canvas a_canvas, String a_text, int a_gravity, int a_maxHeight, Paint a_paint) {
		final PageMetrics pageSettings = getTheme();
		
		final RectF area = DensityUtil.rectFPool.acquire();
		if (a_gravity == Gravity.LEFT) {
			area.set(
				pageSettings.margins.left,
				0,
				Math.min(getBounds().width() - pageSettings.margins.right, pageSettings.margins.left + a_maxHeight),
				pageSettings.margins.top);
		} else {
			area.set(
				Math.max(getBounds().width() - pageSettings.margins.right - a_maxHeight, pageSettings.margins.left),
				0,
				getBounds().width() - pageSettings.margins.right,
				pageSettings.margins.top);
		}
		
		// Text sits against the bottom of the margin band, and the pooled RectF is handed back
		// after drawing.
		UiUtils.drawEllipsizedText(a_canvas, a_text, area, a_gravity | Gravity.BOTTOM, a_paint);
		DensityUtil.rectFPool.release(area);
	}
	
	/**
	 * Fills the bottom margin band between the side margins, with text aligned to the top of the
	 * band.
	 */
	protected void drawBottomText(Canvas a_canvas, String a_text, int a_gravity, Paint a_paint) {
		final PageMetrics pageSettings = getTheme();
		UiUtils.drawEllipsizedText(a_canvas, a_text, new RectF(
			pageSettings.margins.left, 
			getBounds().height() - pageSettings.margins.bottom,
			getBounds().width() - pageSettings.margins.right,
			getBounds().height()), a_gravity | Gravity.TOP, a_paint);
	}

	/**
	 * Same band as drawBottomText but starting 2 px lower: with height 800 and bottom margin 40,
	 * it covers y 762..800 instead of 760..800.
	 */
	protected void drawBottomTextShifted(Canvas a_canvas, String a_text, int a_gravity, Paint a_paint) {
		final PageMetrics pageSettings = getTheme();
		UiUtils.drawEllipsizedText(a_canvas, a_text, new RectF(
			pageSettings.margins.left, 
			getBounds().height() - pageSettings.margins.bottom + 2,
			getBounds().width() - pageSettings.margins.right,
			getBounds().height()), a_gravity | Gravity.TOP, a_paint);
	}
	
	protected void postToMain(Runnable a_delayedWork) {
		mainHandler.post(a_delayedWork);
	}

	protected void postToMainDelayed(Runnable a_delayedWork, int a_delay) {
		mainHandler.postDelayed(a_delayedWork, a_delay);
	}

	protected boolean isOnMainThread() {
		// Compares the current thread with the main looper's thread; the main-thread assertions
		// use this.
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
