/*
 * Drives the animation frame layout under the finger on the current page, by drag or by tap. It
 * serves only listeners that are PageAnimationProviders and does nothing until the reading host is
 * ready. A pan tracked by an AngleTracker takes an index from getFontSizeAt at the drag start,
 * asks the provider for the matching QzAnimationFramelayout and keeps it in activeFrame. Layouts
 * with flip frames play or scroll with the finger; other layouts advance one frame per drag
 * callback. Taps resolve the same layout and claim the touch while it is unfinished. On ACTION_UP,
 * a flip-frame layout that is not playing receives the last horizontal delta through onDrag.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.AngleTracker;
import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.reading.DocPageView;
import com.syteria.reader.ui.reading.QzAnimationFramelayout;
import com.syteria.reader.ui.reading.ReadingFeature;

public class PageSwipeGesture extends ReadingItem{
	private final ReadingFeature readerView;
	private final AngleTracker panDetector = new AngleTracker();
	private final DragHandler tapDetector = new DragHandler();
	/**
	 * The last layout resolved by a drag or tap; it is kept across events so that ACTION_UP can
	 * reach it.
	 */
	private QzAnimationFramelayout activeFrame = null;
	/**
	 * Horizontal delta of the most recent hand scroll, passed to onDrag on ACTION_UP.
	 */
	private float lastDeltaX;

	public interface PageAnimationProvider extends TouchListener {
		QzAnimationFramelayout getAnimationLayout(DocPageView pageView, int index);
	}

	public PageSwipeGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		panDetector.attach(view, visible || !panDetector.isAttached());
		panDetector.setStartAngle(-60);
		panDetector.setEndAngle(1000);

		tapDetector.attach(view, visible);
	}

	@Override
	protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
		if (!(listener instanceof PageAnimationProvider)) {
			setHandled(false);
			return;
		}

		final PageAnimationProvider provider = (PageAnimationProvider)listener;

		if (!readerView.getReadingHost().isReady()) return;


		if (canStart() && !isBusy()) {
			panDetector.track(view, event, consumed, new AngleTracker.AngleListener() {
				@Override
				public void onDrag(ReadingItem source, View view, PointF start, PointF delta) {
					Point point = new Point(Math.round(start.x), Math.round(start.y));
					int fontSizeAt = readerView.getPageDrawable().getFontSizeAt(point);
					int height = readerView.getPageDrawable().getPageHeightPx();
					// The value from getFontSizeAt is used as an index into the provider and is
					// accepted only in the range 0 to page height minus 1; anything else releases
					// the touch.
					if (fontSizeAt >= 0 && fontSizeAt < height) {
						DocPageView curPage = (DocPageView) readerView.getReadingHost().getCurrentPage();
						activeFrame = provider.getAnimationLayout(curPage, fontSizeAt);
						if (activeFrame == null) {
							setHandled(false);
							return;
						}

						// Flip-frame layouts first try to play; if playback does not start, they
						// are scrolled by hand.
						if (activeFrame.hasFlipFrames()) {
							activeFrame.hidePanMark();
							
							// A positive delta.x (finger moving right) asks for forward playback;
							// zero or negative asks for backward.
							boolean forward = false;
				            if (delta.x > 0) {
				                forward = true;
				            } else {
				                float val = delta.x;
				                forward = false;
				            }
							if (!activeFrame.isPlaying()) {
								boolean started = activeFrame.playFromStart(forward);

								// Once playback has started, the touch is released and the
								// animation runs by itself.
								if (started) {
									setHandled(false);
								} else {
									// Hand scrolling is refused and the touch released when moving
									// right while canFlipForward() is true, or moving left once
									// isPastHalfway() is true.
									if (Float.compare(delta.x, 0) > 0 && activeFrame.canFlipForward()) {
										setHandled(false);
										return;
									}
									if (Float.compare(delta.x, 0) < 0 && activeFrame.isPastHalfway()) {
										setHandled(false);
										return;
									}

									// The image scrolls against the finger, and the delta is
									// stored for the onDrag call on ACTION_UP.
									activeFrame.getImageView().scrollBy((int) -delta.x, 0);
									setScrolling(true);
									lastDeltaX = delta.x;
								}
							} else {
								// A layout that is already playing marks the gesture both
								// scrolling and completed.
								if (activeFrame.isPlaying()) {
									setScrolling(true);
									setCompleted(true);
								}
							}
						} else {
							// Without flip frames the frame advances one step per drag
							if (!activeFrame.isFinished()) {
								// An unfinished, idle layout gets one advanceFrame per drag
								// callback, and whether it started decides both scrolling and
								// completed.
								if (!activeFrame.isPlaying()) {
									boolean started = activeFrame.advanceFrame();
									setScrolling(started);
									setCompleted(started);
								} else {
									setScrolling(true);
									setCompleted(true);
								}
							} else {
								if (activeFrame.isPlaying()) {
									setScrolling(true);
									setCompleted(true);
								} else {
									// A finished, idle layout clears scrolling and leaves the
									// handled state unchanged.
									setScrolling(false);
								}
							}
						}
					} else {
						setHandled(false);
					}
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
		
		// Taps are tracked on every event, even when canStart() or isBusy() would block the pan
		// above.
		tapDetector.track(view, event, consumed, new DragHandler.DragListener() {
			@Override
			public void onTap(ReadingItem source, View view, PointF start) {
				Point point = new Point(Math.round(start.x), Math.round(start.y));
				int fontSizeAt = readerView.getPageDrawable().getFontSizeAt(point);
				int height = readerView.getPageDrawable().getPageHeightPx();
				if (fontSizeAt >= 0 && fontSizeAt < height) {
					DocPageView curPage = (DocPageView) readerView.getReadingHost().getCurrentPage();
					activeFrame = provider.getAnimationLayout(curPage, fontSizeAt);
					if (activeFrame == null) {
						setHandled(false);
						return;
					}
					// An unfinished layout claims and completes the tap. A finished layout that is
					// playing releases it, and a finished idle layout leaves the handled state
					// untouched.
					if (!activeFrame.isFinished()) {
						setHandled(true);
						setCompleted(true);
					} else {
						if (activeFrame.isPlaying()) {
							setHandled(false);
						}
					}
				} else {
					setHandled(false);
				}
				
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
		
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (activeFrame != null && !activeFrame.isPlaying()) {
				// Only idle flip-frame layouts receive lastDeltaX, the delta of the most recent
				// hand scroll.
				if (activeFrame.hasFlipFrames()) {
					activeFrame.onDrag(lastDeltaX);
				}
			}
		}

	}

}
