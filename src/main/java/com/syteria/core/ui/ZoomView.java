/*
 * Lets the content be pinched and dragged by scaling and moving an inner frame, while this view
 * only routes touch events. A single gesture handler feeds each event to a pinch detector and,
 * while the zoom is above its minimum, to a drag handler. Pinch moves multiply zoomFactor, and
 * drag moves add to the frame's translation. An up or cancel ends the gesture: a zoom left below
 * the minimum animates back to rest, listeners are told, and the state returns to IDLE. zoomState
 * drives the listener callbacks and decides whether a drag may claim the DRAG state.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame that lets its content be pinched to zoom and dragged while zoomed. The zoom factor is
 * relative to the content's resting size.
 */
public class ZoomView extends FrameLayout {
	public enum ZoomState {
		IDLE, PINCH, DRAG, SMOOTH
	}

	public interface ZoomListener {
		void onZoomStateChanged(ZoomView view, ZoomState oldState, ZoomState newState);

		void onZoomEnded(ZoomView view);
	}

	private final FrameLayout contentFrame;
	private final MediaController gestures = new MediaController();
	private ZoomListener zoomListener = null;
	private ZoomState zoomState = ZoomState.IDLE;
	private boolean zoomEnabled = true;
	private float zoomFactor = 1f;
	private float zoomAngle = 0f;
	private float minZoomFactor = 1f;
	private float maxZoomFactor = 4f;

	public ZoomView(Context context) {
		super(context);
		contentFrame = new FrameLayout(context);
		contentFrame.setClipChildren(false);
		// The inner frame is the direct child that gets scaled and moved; content goes inside it
		// through setContent and addContentView.
		super.addView(contentFrame, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gestures.addHandler(new ReadingItem() {
			private final ScaleDetector scale = new ScaleDetector();
			private final DragHandler drag = new DragHandler();
			private final PointF last = new PointF();

			@Override
			protected void onReset(View view, boolean restart) {
				scale.reset(view, restart);
				drag.reset(view, restart);
			}

			@Override
			protected void onTouch(View view, MotionEvent event, boolean consumed, TouchListener listener) {
				// A new listener is built for each event, while the pinch's progress lives in the
				// detector.
				scale.touch(view, event, consumed, new ScaleDetector.ScaleListener() {
					@Override
					public void onScaleStart(View v, PointF focus) {
						setZoomState(ZoomState.PINCH);
						onZoomStart();
					}

					@Override
					public void onScale(ReadingItem source, View v, PointF focus, float factor) {
						// For example, at zoom 2 a factor of 1.2 asks for 2.4, which zoomTo then
						// clamps.
						zoomTo(zoomFactor * factor);
						setCapturing(true);
					}
				});
				// Drags are fed only while zoomed in, so at rest a one-finger move does not move
				// the content.
				if (zoomFactor > minZoomFactor) {
					drag.touch(view, event, consumed, new DragHandler.DragListener() {
						@Override
						public void onDragStart(ReadingItem source, View v, PointF start) {
							last.set(start);
							// A drag during a pinch leaves the state at PINCH.
							if (zoomState == ZoomState.IDLE) {
								setZoomState(ZoomState.DRAG);
							}
						}

						@Override
						public void onDragMove(View v, PointF point) {
							// Each move adds the change since the last point to the frame's
							// translation.
							contentFrame.setTranslationX(contentFrame.getTranslationX() + point.x - last.x);
							contentFrame.setTranslationY(contentFrame.getTranslationY() + point.y - last.y);
							last.set(point);
							setCapturing(true);
						}
					});
				}
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					endZoom();
				}
			}
		});
	}

	/** Puts a view in the zoomed frame. */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		contentFrame.removeAllViews();
		addContentView(view, params);
	}

	public void addContentView(View view, ViewGroup.LayoutParams params) {
		// Without params the view wraps its content.
		contentFrame.addView(view, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setZoomListener(ZoomListener listener) {
		zoomListener = listener;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public ZoomState getZoomState() {
		return zoomState;
	}

	/** Nothing moves and the zoom is within its bounds. */
	public boolean isSettled() {
		// False during any gesture, and also while the zoom sits below the minimum before it snaps
		// back.
		return zoomState == ZoomState.IDLE && zoomFactor >= minZoomFactor && zoomFactor <= maxZoomFactor;
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

	public float getMinZoomFactor() {
		return minZoomFactor;
	}

	public float getZoomAngle() {
		return zoomAngle;
	}

	public void zoomTo(float factor) {
		// Clamped between half the minimum and the maximum, so a pinch can shrink the content
		// below rest until release. With min 1 and max 4, 0.3 becomes 0.5 and 5 becomes 4. The
		// frame's scale is this factor times the resting scale.
		zoomFactor = Math.max(minZoomFactor * 0.5f, Math.min(maxZoomFactor, factor));
		contentFrame.setScaleX(zoomFactor * getContentStaticScale());
		contentFrame.setScaleY(zoomFactor * getContentStaticScale());
	}

	public void rotateTo(float degrees, boolean animate) {
		// The angle is recorded at once even when the frame animates to it over 300 ms.
		zoomAngle = degrees;
		if (animate) {
			contentFrame.animate().rotation(degrees).setDuration(300).start();
		} else {
			contentFrame.setRotation(degrees);
		}
	}

	/** Back to the resting size and place. */
	public void resetZoom() {
		// The factor is set at once while the frame animates back over 200 ms, with its
		// translation returning to 0.
		zoomFactor = minZoomFactor;
		contentFrame.animate().scaleX(getContentStaticScale()).scaleY(getContentStaticScale()).translationX(0).translationY(0).setDuration(200).start();
		onZoomReset();
	}

	protected void setZoomState(ZoomState state) {
		ZoomState old = zoomState;
		zoomState = state;
		// The listener hears only real changes.
		if (old != state && zoomListener != null) {
			zoomListener.onZoomStateChanged(this, old, state);
		}
	}

	private void endZoom() {
		// Nothing happens for an up or cancel when no pinch or drag took place.
		if (zoomState == ZoomState.IDLE) {
			return;
		}
		ZoomState ended = zoomState;
		// Only a zoom below the minimum snaps back; a zoom above it stays where it was left.
		if (zoomFactor < minZoomFactor) {
			resetZoom();
		}
		if (zoomListener != null) {
			zoomListener.onZoomEnded(this);
		}
		setZoomState(ZoomState.IDLE);
		// onZoomEnd runs only when a pinch ends, after the listener has been told and the state is
		// already IDLE.
		if (ended == ZoomState.PINCH) {
			onZoomEnd();
		}
	}

	/** The scale of the content at rest. */
	protected float getContentStaticScale() {
		return 1f;
	}

	/** The content's point that sits at the centre at rest. */
	protected Point getContentStaticCenter() {
		// The middle of this view in its own coordinates, using integer halves.
		return new Point(getWidth() / 2, getHeight() / 2);
	}

	protected void onZoomStart() {
	}

	protected void onZoomEnd() {
	}

	protected void onZoomReset() {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes the events from the children only when the gesture handler both handles the event
		// and reports it captured.
		return zoomEnabled && gestures.onTouch(this, event) && gestures.isCaptured();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN whenever zoom is enabled makes Android send the rest of that
		// gesture here.
		return zoomEnabled && (gestures.onTouch(this, event) || event.getActionMasked() == MotionEvent.ACTION_DOWN);
	}
}
