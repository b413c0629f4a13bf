/*
 * Shows one image of a page as a framed view holding a zoomable watching view, with an overlay
 * layer above it and an optional light grey border. Taps and long presses go to the image browser
 * set by setImageBrowser, and with none set they do nothing. The zoom, rotation and lock calls all
 * pass through to the single watching view made by the subclass in the constructor. The active
 * flag is only recorded here and does not itself change zoom, so callers pair activate with
 * enableZoom or enterZoomMode. An action set with setPendingAction waits until prepareTransform is
 * called.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syteria.core.ui.ZoomView;
import com.syteria.reader.domain.book.PageItem;

/**
 * An image of a page shown over the page at its own place (origin bounds). Tapped, it tells its
 * image browser; the browser can make it the active image, which can then be zoomed, rotated and
 * watched in its watching view.
 */
public abstract class DocImageView extends FrameLayout {
	/**
	 * Copied at construction, and null becomes an empty Rect. getOriginBounds hands out this same
	 * instance, so a caller that changes it changes the bounds stored here.
	 */
	private final Rect originBounds;
	private final PageItem image;
	private final DocImageWatchingView watchingView;
	private final FrameLayout overlay;
	private final Paint borderPaint = new Paint();
	private DocImageListener imageBrowser = null;
	private Runnable pendingAction = null;
	private boolean drawBorder = true;
	private boolean active = false;

	public DocImageView(Context context, Rect originBounds, PageItem image) {
		super(context);
		this.originBounds = originBounds == null ? new Rect() : new Rect(originBounds);
		this.image = image;
		// This runs inside the superclass constructor, so an implementation of createWatchingView
		// must not rely on its own subclass fields, which are not yet set.
		watchingView = createWatchingView(image);
		addView(watchingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Zoom stays off until enableZoom is called, so an image on the page does not react to
		// pinches before the browser activates it.
		watchingView.setZoomEnabled(false);
		overlay = new FrameLayout(context);
		// The overlay is added after the watching view, so its children draw above the image and
		// receive touches first.
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.LTGRAY);
		setWillNotDraw(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageBrowser != null) {
					imageBrowser.onImageClicked(DocImageView.this);
				}
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (imageBrowser != null) {
					imageBrowser.onImageLongClicked(DocImageView.this);
				}
				// Returning false when no browser is set leaves the press unconsumed, so the
				// framework goes on to treat it as an ordinary click.
				return imageBrowser != null;
			}
		});
	}

	public abstract DocImageWatchingView createWatchingView(PageItem pageItem);

	public DocImageWatchingView getWatchingView() {
		return watchingView;
	}

	public PageItem getImage() {
		return image;
	}

	/** Where the image stands on its page. */
	public Rect getOriginBounds() {
		return originBounds;
	}

	public void setImageBrowser(DocImageListener browser) {
		imageBrowser = browser;
	}

	public boolean isZoomEnabled() {
		return true;
	}

	public boolean isPanEnabled() {
		return true;
	}

	public boolean isDoubleTapEnabled() {
		return true;
	}

	public void onAttached() {
	}

	public void onDetached() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The subclass hook runs after the framework has finished attaching.
		onAttached();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The hook runs before super so that a subclass can still act while the view is attached.
		onDetached();
		super.onDetachedFromWindow();
	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
		invalidate();
	}

	/** Puts a view above the image. */
	public void addOverlay(View view, ViewGroup.LayoutParams params) {
		overlay.addView(view, params);
	}

	public void refreshLayout() {
		requestLayout();
		invalidate();
	}

	/** The poster's expand mark was tapped: watch the image. */
	protected void onPosterClicked() {
		if (imageBrowser != null) {
			imageBrowser.onImageClicked(this);
		}
	}

	protected void resetPosterState() {
		watchingView.setLocked(false);
	}

	protected void updatePosterState() {
		refreshLayout();
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void enableZoom() {
		// Honours an override of isZoomEnabled, so a subclass returning false keeps zoom off even
		// here.
		watchingView.setZoomEnabled(isZoomEnabled());
	}

	public void disableZoom() {
		watchingView.setZoomEnabled(false);
		// Zoom is reset after being disabled, so the image goes back to its unzoomed state and
		// nothing can zoom it again in between.
		watchingView.resetZoom();
	}

	public void enterZoomMode() {
		// Locking first keeps the watching view zoomed in. DocImageWatchingView clears the lock
		// again in onZoomEnd.
		watchingView.setLocked(true);
		watchingView.onEnter();
	}

	public void exitZoomMode() {
		watchingView.setLocked(false);
		watchingView.onExit();
		// Unlocking comes before resetZoom. The reset then also clears the watching view's
		// to-be-quit mark through onZoomReset.
		watchingView.resetZoom();
	}

	public float getZoomFactor() {
		return watchingView.getZoomFactor();
	}

	public float getZoomAngle() {
		return watchingView.getZoomAngle();
	}

	public void rotateTo(float degrees, boolean animate) {
		watchingView.rotateTo(degrees, animate);
	}

	public void setZoomListener(ZoomView.ZoomListener listener) {
		watchingView.setZoomListener(listener);
	}

	/** Whether part of the image shows in the window. */
	public boolean isOnScreen() {
		Rect visible = new Rect();
		// getGlobalVisibleRect returns false when every part of the view is clipped away, so a
		// view that is shown but scrolled out of the window counts as off screen.
		return isShown() && getGlobalVisibleRect(visible);
	}

	public boolean isContentReady() {
		// A view without an image counts as ready, so nothing waits on a bitmap that will never
		// come.
		return image == null || image.getBitmap() != null;
	}

	public boolean isSelectable() {
		return isZoomEnabled() || isPanEnabled();
	}

	/** An action to run once the image is shown again (it runs once). */
	public void setPendingAction(Runnable action) {
		pendingAction = action;
	}

	public void prepareTransform() {
		if (pendingAction != null) {
			Runnable action = pendingAction;
			// The field is cleared before the action runs, so the action runs only once, and an
			// action that sets a new pending action keeps that new one.
			pendingAction = null;
			action.run();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (drawBorder) {
			// Width and height minus one keep the right and bottom edges of the stroke inside the
			// view's bounds.
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
		}
	}
}
