/*
 * Lets a horizontal drag or fling scroll the images of a gallery embedded in the page. On each
 * ACTION_DOWN it finds the gallery under the finger and keeps it in activeGallery only if the
 * touch lies inside that gallery's image bounds; later events of the same gesture reuse it. While
 * a gallery is active and not sliding, an AngleTracker set to -60..60 degrees scrolls the images
 * by the drag delta, and a FlingDetector passes the fling delta to the cells view. On ACTION_UP,
 * unless a smooth scroll is already running, moveScroll(0, 0) is called on the cells view.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.AngleTracker;
import com.syteria.core.ui.FlingDetector;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.reading.GalleryView;
import com.syteria.reader.ui.reading.ReadingFeature;

public class GalleryGesture extends ReadingItem {
	private final ReadingFeature readerView;
	/**
	 * Its angle window of -60..60 degrees is set again on every visibility change.
	 */
	private final AngleTracker panDetector = new AngleTracker();
	private final FlingDetector flingDetector = new FlingDetector();
	/**
	 * Set on ACTION_DOWN when the touch falls inside a gallery's image bounds, cleared on any
	 * other ACTION_DOWN, and cleared on visibility change.
	 */
	private GalleryView activeGallery = null;

	public GalleryGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		panDetector.attach(view, visible || !panDetector.isAttached());
		panDetector.setStartAngle(-60);
		panDetector.setEndAngle(60);

		flingDetector.attach(view, visible || !flingDetector.isAttached());
		activeGallery = null;
	}

	@Override
	protected void onTouch(final View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			activeGallery = null;
			GalleryView gallery = readerView.getGalleryAt((int) event.getX(), (int) event.getY());
			if (gallery != null) {
				Rect frame = gallery.getImagesBounds();
				// Image bounds are relative to the gallery view, so the touch is shifted by the
				// gallery's left and top. A touch at (250, 900) on a gallery placed at (50, 800)
				// is tested as (200, 100).
				if (frame.contains((int)event.getX() - gallery.getLeft(), (int)event.getY() - gallery.getTop())) {
					activeGallery = gallery;
				}
			}
		}

		// No gallery image lay under the initial down, so the whole gesture is left to other
		// gestures.
		if (activeGallery == null) {
			setHandled(false);
			return;
		}

		// While getSlideState() returns true, the touch is released to other gestures.
		if (activeGallery.getSlideState()) {
			setHandled(false);
			return;
		}

		if (canStart() && !isBusy()) {
			panDetector.track(view, event, consumed, new AngleTracker.AngleListener() {
				@Override
				public void onDrag(ReadingItem source, View view, PointF start, PointF delta) {
					// Dragging right (positive delta.x) at the first cell, or left at the last
					// cell, releases the touch instead of scrolling past the edge.
					if (Float.compare(delta.x, 0) > 0 && activeGallery.getImagesView().getCellsView().isAtStart()) {
						setHandled(false);
						return;
					}
					if (Float.compare(delta.x, 0) < 0 && activeGallery.getImagesView().getCellsView().isAtEnd()) {
						setHandled(false);
						return;
					}
					// The images scroll against the finger's delta: a finger moving 30 px right
					// gives scrollBy(-30, 0).
					activeGallery.getImagesView().scrollBy((int) -delta.x, 0);
					setScrolling(true);
				}
	
				@Override
				public void onStart(View view , PointF point) {
				}
	
				@Override
				public void onEnd(View view, PointF point) {
				}
	
				@Override
				public void onCancel(View view, PointF point) {
				}
			});
		}

		if (canStart() && !isBusy()) {
			flingDetector.track(view, event, consumed, new FlingDetector.FlingListener() {
				@Override
				public void onFling(ReadingItem source, View view, PointF start, PointF delta) {
					// The fling delta is negated for the same reason as the drag scroll.
					activeGallery.getImagesView().getCellsView().moveScroll(-delta.x, 0, null, null);
				}

				@Override
				public void onStart(View view, PointF point) {
				}

				@Override
				public void onEnd(View view, PointF point) {
				}

				@Override
				public void onCancel(View view, PointF point) {
				}
			});
		}

		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (activeGallery.getImagesView().getScrollState() != LinearScrollView2.ScrollState.SMOOTH) {
				activeGallery.getImagesView().getCellsView().moveScroll(0, 0, null, null);
			}
		}
	}


}
