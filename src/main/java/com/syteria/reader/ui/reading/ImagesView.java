/*
 * Shows a set of document images at their original bounds inside a transformable container and
 * lets the user pick one to enlarge over a dimming mask. A tap, a drag start or a two-finger press
 * on an image makes it the single active view; fitActiveView then centres and scales it, and
 * activateActiveView hands zoom control to the image and starts following screen rotation. Touches
 * reach the inner gesture handler through the media controller only while they hit a ready,
 * selectable image or an image is active. On release the image is either fitted again or animated
 * back to its origin bounds, and then deactivateActiveView clears the active state.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.syteria.core.async.ThreadUtils;
import com.syteria.core.app.ManagedActivity;
import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.MediaController;
import com.syteria.core.ui.ReadingItem;
import com.syteria.core.ui.RotateHandler;
import com.syteria.core.ui.ScaleDetector;
import com.syteria.core.ui.TapHandler;
import com.syteria.core.ui.TransformView;
import com.syteria.core.ui.ZoomView;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.ui.general.UiUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class ImagesView extends TransformView implements DocImageListener {
	
	protected abstract void onImageSelected(DocImageView view);
	protected abstract void notifyActiveChanged();
	
	/**
	 * Full-size dimming layer shared by all images; created lazily by addImage and dropped by
	 * clearImages, so addImage must run before any activation.
	 */
	private FadeMaskView maskView = null;
	/**
	 * Scale at which the mask last changed during a hand gesture; scaleActiveView compares new
	 * scales against it with a 10% margin.
	 */
	private float currentScale = 1f;
	/**
	 * At most one image is active at a time; null means the container is in browse mode and
	 * handles touches itself.
	 */
	private DocImageView activeView;
	private final MediaController touchDispatcher = new MediaController();
	private final List<DocImageView> imageViews = new LinkedList<DocImageView>();
	private final ManagedActivity.OnScreenRotationChangedListener rotationListener;

	public ImagesView(Context context) {
		super(context);
		touchDispatcher.setGestureHandler(new TouchGestureHandler());
		rotationListener = createRotationListener();
	}

	@Override
	public void onImageLongClicked(DocImageView view) {
		notifyActiveChanged();
	}
	
	@Override
	public void onImageClicked(DocImageView view) {
		// Clicks are ignored while another image is active, or when the view was never added here.
		if (activeView != null || !imageViews.contains(view)) {
			return;
		}
		setActiveView(view);
		fitActiveView();
	}
	
	/**
	 * The active image is torn down first so that its rotation listener and running animation do
	 * not outlive the removed children.
	 */
	public void clearImages() {
		if (activeView != null) {
			ReaderAppBase.getInstance2().getOrientationManager().removeOnScreenRotationChangedListener(rotationListener);
			activeView.animate().cancel();
			deactivateActiveView();
		}
		removeAllViews();
		// Cleared so that the next addImage builds a new mask, because removeAllViews has already
		// detached the old one.
		maskView = null;
		imageViews.clear();
	}
	
	/**
	 * The mask is added before the first image, so in child order it sits below every image until
	 * setActiveView brings it forward.
	 */
	public void addImage(DocImageView view) {
		ensureMaskView();
		imageViews.add(view);
		view.setImageBrowser(this);
		Rect bounds = view.getOriginBounds();
		LayoutParams params = new LayoutParams(bounds.width(), bounds.height(), Gravity.LEFT | Gravity.TOP);
		addView(view, getChildCount(), params);
		// A unit-scale transform at the bounds' top-left corner puts the child exactly at its
		// origin bounds, the same resting place used by getDeActiveDrawingTransform.
		Transform transform = new Transform(1f, bounds.left, bounds.top);
		applyTransform(view, transform);
	}
	
	protected DocImageView getActiveImageView() {
		return activeView;
	}
	
	/**
	 * Resting transform of the active image: scale 1 at its origin bounds, the target of the
	 * animation back out of the active state.
	 */
	protected Transform getDeActiveDrawingTransform() {
		Rect bounds = getActiveImageView().getOriginBounds();
		return new Transform(1f, bounds.left, bounds.top);
	}
	
	/**
	 * Disabling the container makes both touch entry points fall through to the superclass, so the
	 * zoom-enabled image gets gestures on its own. The rotation listener added here is removed
	 * again in animateOutActiveView or clearImages.
	 */
	protected void activateActiveView() {
		setEnabled(false);
		activeView.enableZoom();
		activeView.setZoomListener(createZoomListener());
		ReaderAppBase.getInstance2().getOrientationManager().addOnScreenRotationChangedListener(rotationListener);
	}

	/**
	 * Resetting currentScale to 1 makes the next gesture measure its 10% thresholds from unit
	 * scale again.
	 */
	protected void deactivateActiveView() {
		setEnabled(true);
		activeView.disableZoom();
		activeView = null;
		currentScale = 1f;
	}
	
	/**
	 * Mask then image are brought to front in that order, which leaves the mask directly below the
	 * chosen image and above all other images.
	 */
	protected void setActiveView(DocImageView view) {
		if (activeView != null) {
			return;
		}
		view.setPendingAction(null);
		activeView = view;
		bringChildToFront(maskView);
		bringChildToFront(view);
		activeView.activate();
	}

	/**
	 * Ends the active state in two phases: the mask fades out and any rotation snaps back to 0
	 * now; after the image's current animation finishes, it returns to its origin bounds.
	 * deactivateActiveView then runs after a 300 ms animation or, for an off-screen image, through
	 * the image's pending action.
	 */
	protected void animateOutActiveView() {
		activeView.deactivate();
		activeView.setZoomListener(null);
		ReaderAppBase.getInstance2().getOrientationManager().removeOnScreenRotationChangedListener(rotationListener);
		maskView.fadeOut();
		if (Float.compare(0, getTransformState(activeView).getRotation()) != 0) {
			rotateActiveView(0, false);
		}
		
		UiUtils.runAfterAnimation(activeView, new Runnable() {

			@Override
			public void run() {
				final Runnable resetAction = new Runnable() {

					@Override
					public void run() {
						deactivateActiveView();
					}
				};
				if (activeView.isOnScreen()) {
					activeView.setPendingAction(null);
					ImagesView.this.animateTo(
							activeView,
							getDeActiveDrawingTransform(), 300,
							resetAction, null);
				} else {
					applyTransform(activeView, getDeActiveDrawingTransform());
					activeView.setPendingAction(new Runnable() {
						
						@Override
						public void run() {
							ThreadUtils.runLater(resetAction);
						}
					});
				}
			}
		});
	}
	
	/**
	 * A fresh listener is made on each activation, so lastScale always starts at 1 for a new
	 * active image.
	 */
	protected ZoomView.ZoomListener createZoomListener() {
		return new ZoomView.ZoomListener() {
			private float lastScale = 1f;
			
			@Override
			public void onZoomStateChanged(ZoomView zoomView, ZoomView.ZoomState oldZoomState, ZoomView.ZoomState newZoomState) {
				DocImageView activeDrawingView = getActiveImageView();
				// Only a change leaving the pinch state counts, and only while an image is still
				// active.
				if (oldZoomState != ZoomView.ZoomState.PINCH || activeDrawingView == null) {
					return;
				}
				if (!maskView.isVisible()) {
					notifyActiveChanged();
				}
			}
			
			@Override
			public void onZoomEnded(ZoomView view) {
				if (activeView == null) {
					return;
				}
				
				DocImageWatchingView drawingView = (DocImageWatchingView) view;
				if (drawingView.getZoomState() != ZoomView.ZoomState.PINCH && !drawingView.isSettled()) {
					return;
				}
				
				// The 10% hysteresis stops small wobbles from toggling the mask. With lastScale 1,
				// a scale of 1.2 exceeds 1.1, so the mask fades in and lastScale becomes 1.2. A
				// later scale of 1.0 is below 0.9 × 1.2 = 1.08 and not above 1, so the mask fades
				// out and zoom mode ends.
				float oldScale = lastScale;
				float newScale = activeView.getZoomFactor();
				if (newScale > 1.1 * oldScale) {
					maskView.fadeIn();
					activeView.enterZoomMode();
					lastScale = newScale;
				} else if (newScale < 0.9 * oldScale) {
					if (Float.compare(1f, newScale) >= 0) {
						maskView.fadeOut();
						activeView.exitZoomMode();
					}
					lastScale = newScale;
				} else {
					// Inside the band the view is marked to quit only when the mask is already
					// hidden.
					drawingView.setToBeQuit(!maskView.isVisible());
				}
			}
		};
	}
	
	/* Events */
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The container is disabled while an image is zoomed (see activateActiveView), so default
		// handling applies then.
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}
		
		boolean onImage = isTouchOnImage(event);
		if (onImage || activeView != null) {
			return touchDispatcher.onTouch(this, event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onInterceptTouchEvent(event);
		}
		
		// Intercepting here lets the gesture handler claim touches that begin on an image before
		// child views see them.
		boolean onImage = isTouchOnImage(event);
		if (onImage || activeView != null) {
			return touchDispatcher.onTouch(this, event);
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}
	
	/* private */
	
	private void ensureMaskView() {
		if (maskView == null) {
			maskView = new FadeMaskView(getContext());
			// Starts fully transparent and hidden, so fadeIn can animate from alpha 0 later.
			maskView.hideImmediately();
			LayoutParams maskParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			addView(maskView, getChildCount(), maskParams);
		}
	}
	
	/**
	 * Hit-testing uses the untransformed origin bounds, not where the image is currently drawn,
	 * and needs the image to be ready and selectable.
	 */
	private boolean isTouchOnImage(MotionEvent event) {
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();
		for (DocImageView view : imageViews) {
			if (view.getOriginBounds().contains(touchX, touchY)) {
				if (view.isContentReady() && view.isSelectable()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates the listener that rotates the active image when the screen rotates.
	 */
	private ManagedActivity.OnScreenRotationChangedListener createRotationListener() {
		return new ManagedActivity.OnScreenRotationChangedListener() {

			@Override
			public void onScreenRotationChanged(int orient) {
				if (getActiveImageView() != null) {
					rotateActiveView(orient, true);
				}
			}
			
		};
	}
	
	private void rotateActiveView(int orient, boolean animatable) {
		DocImageView view = getActiveImageView();
		TransformState state = getTransformState(view);
		TransformState newTransformState = new TransformState(state);
		newTransformState.setRotation(orient);
		// The view's own rotation absorbs the difference between the old container rotation plus
		// its zoom angle and the new rotation. For example, old rotation 0, zoom angle 0 and
		// orient 90 give rotateTo(-90).
		int degree = (int) (state.getRotation() + view.getZoomAngle() - newTransformState.getRotation());
		view.rotateTo(degree, animatable);
		applyTransform(view, newTransformState);
	}
	
	private void restoreActiveView() {
		// A hidden mask means the gesture ended near unit scale, so the image goes back to its
		// place; otherwise it is refitted to the screen.
		if (!maskView.isVisible()) {
			animateOutActiveView();
			return;
		}
		fitActiveView();
	}
	
	private void fitActiveView() {
		maskView.fadeIn();
		Rect viewBounds = activeView.getOriginBounds();
		// The largest scale that keeps the image inside the container. A 1080×1920 container with
		// 540×300 bounds gives min(2.0, 6.4) = 2.0. The unscaled bounds are centred with integer
		// division at (270, 810).
		float originScale = Math.min(1.0f * getWidth() / viewBounds.width(), 1.0f * getHeight() / viewBounds.height());
		Transform activeTransform = new Transform(1,
				(getWidth() - viewBounds.width()) / 2, (getHeight() - viewBounds.height()) / 2,
				0f,
				originScale, originScale);
		final Runnable afterFit = new Runnable() {
			
			@Override
			public void run() {
				activateActiveView();
			}
		};
		activeView.prepareTransform();
		// Off-screen images skip the 300 ms animation and are activated at once.
		if (activeView.isOnScreen()) {
			animateTo(activeView, activeTransform, 300, afterFit, null);
		} else {
			afterFit.run();
		}
	}
	
	private void scaleActiveView(PointF focus, float angle, float scale) {
		Rect bounds = activeView.getOriginBounds();
		// The focus offset moves the image from its origin by the gesture's drift since it began.
		int originLeft = Math.round(bounds.left + focus.x);
		int originTop = Math.round(bounds.top + focus.y);
		Transform transform = new Transform(1, originLeft, originTop, angle, scale, scale);
		applyTransform(activeView, transform);
		
		float oldScale = currentScale;
		float newScale = scale;
		// Same 10% hysteresis as the zoom listener, but it only fades the mask and does not enter
		// or leave zoom mode.
		if (newScale > 1.1 * oldScale) {
			maskView.fadeIn();
			currentScale = newScale;
		} else if (newScale < 0.9 * oldScale) {
			if (Float.compare(1f, newScale) >= 0) {
				maskView.fadeOut();
			}
			currentScale = newScale;
		}
	}

	/**
	 * Paints the whole view black at its current alpha and animates alpha by hand inside draw.
	 */
	private final class FadeMaskView extends View {

		private float alpha = 1f;
		private boolean visible = true;
		private Transformation transformation = new Transformation();
		private AlphaAnimation fadeAnimation;
		
		public FadeMaskView(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		public boolean isVisible() {
			return visible;
		}
		
		public void hideImmediately() {
			alpha = 0f;
			visible = false;
			fadeAnimation = null;
			invalidate();
		}
		
		public void fadeIn() {
			if (visible) {
				return;
			}
			visible = true;
			fadeAnimation = new AlphaAnimation(alpha, 1f);
			// The duration scales with the distance still to cover, so fading in from alpha 0.4
			// takes 300 ms and fading out from 0.4 takes 200 ms.
			fadeAnimation.setDuration(Math.round(500 * (1f - alpha)));
			invalidate();
		}
		
		public void fadeOut() {
			if (!visible) {
				return;
			}
			visible = false;
			fadeAnimation = new AlphaAnimation(alpha, 0f);
			fadeAnimation.setDuration(Math.round(500 * alpha));
			invalidate();
		}
		
		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			long now = AnimationUtils.currentAnimationTimeMillis();
			// The animation starts on its first drawn frame and keeps redrawing until it ends;
			// alpha keeps its last value afterwards.
			if (fadeAnimation != null && !fadeAnimation.hasEnded()) {
				if (!fadeAnimation.hasStarted()) {
					fadeAnimation.setStartTime(now);
				}
				fadeAnimation.getTransformation(now, transformation);
				alpha = transformation.getAlpha();
				invalidate();
			}
			canvas.drawARGB(Math.round(alpha * 255), 0, 0, 0);
		}
	}
	
	/**
	 * Turns raw touches into tap selection, activation gestures and, while an image is active,
	 * accumulated rotation and scale.
	 */
	private class TouchGestureHandler extends ReadingItem {

		private final DragHandler dragDetector = new DragHandler();
		private final ScaleDetector scaleDetector = new ScaleDetector();
		private final RotateHandler rotateDetector = new RotateHandler();
		private final TapHandler tapDetector = new TapHandler();
		/**
		 * Running totals of the gesture since the last ACTION_UP; the scale factors multiply, so
		 * 1.2 then 1.1 gives 1.32.
		 */
		private float totalRotation = 0f;
		private float totalScale = 1f;
		/**
		 * Focus at the first transforming event; later events are applied as offsets from it.
		 */
		private PointF lastFocusPoint = null;

		@Override
		protected void onVisibilityChanged(View view, boolean cancelled) {
			lastFocusPoint = null;
			dragDetector.reset(view, cancelled);
			scaleDetector.reset(view, cancelled);
			rotateDetector.reset(view, cancelled);
			tapDetector.reset(view, cancelled);
		}

		@Override
		protected void onTouch(View view, MotionEvent event, boolean cancelled, final TouchListener listener) {
			
			// Taps are checked on every event, before the active-state branch, so a tap can select
			// an image in either state.
			tapDetector.handleEvent(view, event, cancelled, new TapHandler.TapListener() {

				@Override
				public void onTap(View view, PointF point) {
					DocImageView imageView = findImageAt(point.x, point.y);
					if (imageView != null) {
						onImageSelected(imageView);
					}
				}
				
				
				@Override
				public void onPress(View view, PointF point) {
				}
				
				@Override
				public void onRelease(View view, PointF point) {
				}
				
				@Override
				public void onLongPress(View view, PointF point) {
				}
			});
			
			if (activeView == null) {
				handleTwoFingerGesture(view, event, cancelled, listener);
				return;
			}
			if (!activeView.isSelectable()) {
				return;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				totalRotation = 0f;
				totalScale = 1f;
				restoreActiveView();
				return;
			}

			final PointF focusPoint = new PointF(0, 0);
			// One-element arrays let the anonymous listeners write values back into this method.
			final float[] radian = {0f};
			final float[] scaleRate = {1f};

			rotateDetector.handleEvent(view, event, cancelled, new RotateHandler.RotateListener() {
				@Override
				public void onRotate(View view, PointF point, float radians) {
					radian[0] = radians;
					focusPoint.x = point.x;
					focusPoint.y = point.y;
				}

				@Override
				public void onRotateStart(View view, PointF point) {
				}

				@Override
				public void onRotateCancel(View view, PointF point) {
				}

				@Override
				public void onRotateEnd(View view, PointF point) {
				}
				
			});

			scaleDetector.handleEvent(view, event, cancelled, new ScaleDetector.ScaleListener() {
				@Override
				public void onScale(ReadingItem detector, View view, PointF point, float scale) {
					scaleRate[0] = scale;
					focusPoint.x = point.x;
					focusPoint.y = point.y;
				}
				@Override
				public void onScaleCancel(View view, PointF point) {
				}
				@Override
				public void onScaleEnd(View view, PointF point) {
				}
				@Override
				public void onScaleStart(View view, PointF point) {
				}
			});
			
			// Only a reported rotation or a scale other than 1 changes the image.
			if (Float.compare(radian[0], 0) != 0
					|| Float.compare(scaleRate[0], 1f) != 0) {
				totalRotation += radian[0];
				totalScale *= scaleRate[0];
				if (lastFocusPoint == null) {
					lastFocusPoint = new PointF(focusPoint.x, focusPoint.y);
					// The first transforming event sets the anchor and applies zero offset, so the
					// image does not jump.
					scaleActiveView(new PointF(0, 0), totalRotation, totalScale);
				} else {
					focusPoint.offset(-lastFocusPoint.x, -lastFocusPoint.y);
					scaleActiveView(focusPoint, totalRotation, totalScale);
				}
			}
		}

		/**
		 * Returns whether an image was activated. A single pointer whose drag starts on a ready
		 * image activates and fits it. A second pointer landing on the same selectable image as
		 * the first activates it without fitting, so the pinch drives the transform. More than two
		 * pointers, or any other two-pointer action, releases the touch.
		 */
		private boolean handleTwoFingerGesture(View view, MotionEvent event, boolean cancelled,
				TouchListener listener) {
			int pointerCount = event.getPointerCount();
			if (pointerCount > 2) {
				setTouchActive(false);
				return false;
			}
			
			DocImageView imageView;
			boolean handled = false;
			boolean shouldFit = false;
			// Runs at most one pass; each case leaves with break, so it works as a breakable
			// block.
			while (true) {
				if (event.getPointerCount() != 2) {
					if (event.getPointerCount() != 1) {
						continue;
					}
					final boolean[] handledRef = { false };
					dragDetector.handleEvent(view, event, cancelled, new DragHandler.DragListener() {

						@Override
						public void onDragStart(ReadingItem detector, View view, PointF point) {
							handledRef[0] = true;
						}
						
						@Override
						public void onDragMove(View view, PointF point) {

						}
						
						@Override
						public void onDragEnd(View view, PointF point) {

						}
						
						@Override
						public void onDragCancel(View view, PointF point) {

						}
					});
					if (!handledRef[0]) {
						break;
					}
					imageView = findImageAt(event.getX(0), event.getY(0));
					if (imageView == null || !imageView.isContentReady()) {
						break;
					}
					shouldFit = true;
					
				} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					imageView = findImageAt(event.getX(0), event.getY(0));
					if (imageView == null || !imageView.isSelectable() || imageView != findImageAt(event.getX(1), event.getY(1))) {
						setTouchActive(false);
						break;
					}
				} else {
					setTouchActive(false);
					break;
				}
				
				// handled
				if (imageView != null) {
					
					setActiveView(imageView);
					if (shouldFit) {
						fitActiveView();
					}
				}
				handled = imageView != null;
				break;
			}
			return handled;
		}
		
		/**
		 * Returns the first image in insertion order whose origin bounds contain the point; unlike
		 * isTouchOnImage it does not check readiness or selectability.
		 */
		private DocImageView findImageAt(float x, float y) {
			for (DocImageView view : imageViews) {
				if (view.getOriginBounds().contains((int) x, (int) y)) {
					return view;
				}
			}
			return null;
		}
	}
}
