/*
 * Shows a full-screen, swipeable run of images drawn as GL layers, holding at most three items at
 * a time: the current one plus its previous and next neighbours, each built on demand by a
 * GalleryAdapter. setDefaultSelect creates the first item, and onOpened, acting only in the
 * Opening status, grows a fresh item from the thumbnail's on-screen placement to its full-screen
 * transform and then creates the neighbours. detectGesture sends touches to the current item until
 * a drag starts. From then on, angle trackers either drag all items along one axis or slide the
 * current one on the other, and on release the items settle or shift by one place. The flags
 * animating, gestureActive and transitioning gate this flow: startGesture and startPeek run only
 * when all three are false. close animates the current item and then destroy removes every layer
 * on the main thread.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.syteria.core.app.ManagedActivity;
import com.syteria.core.ui.AngleTracker;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.FlingDetector;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.reading.PageScrollMode;
import com.syteria.reader.ui.reading.ReadingFeature;

/**
 * Implements GalleryItemHost so that items can read the viewport size, status and paused state,
 * and can set transforms and animations on this view's layers.
 */
public class GlGallery extends GlView implements GalleryItemHost {

	/**
	 * onOpened acts only in Opening, gestures are read only in Watching, close sets Closing and
	 * destroy sets Closed.
	 */
	public enum GalleryStatus {
		Opening, Watching, Closing, Closed
	}

	public interface GalleryListener {
		public void onDestroyed();
		public void onClosed(int lastIndex, int newIndex);
	}
	
	public static abstract class GalleryAdapter {
		public abstract int getCount();
		/**
		 * In this class preload is false only for the item built by setDefaultSelect; every other
		 * call passes true.
		 */
		public abstract GalleryItem createItem(int index, GalleryItemHost host, boolean preload);
	}
    
	/**
	 * Set by settleGesture and cleared only in the end callbacks of the settling animations; while
	 * true, no new gesture starts and the current item receives no touches.
	 */
	private boolean animating = false;
	private boolean gestureActive = false;
	private boolean active = true;
	/**
	 * True while a layer detached from the current item is shown on top of it; see startPeek and
	 * finishPeek.
	 */
	private boolean peeking = false;
	/**
	 * Set by a vertical slide, so that release snaps the item back with resetDrag instead of
	 * settling or changing page.
	 */
	private boolean reverseOnRelease = false;
	/**
	 * True from the start of animateOpen until setCurrent; detectGesture drops every touch
	 * meanwhile.
	 */
	private boolean transitioning = false;
	
	private GalleryStatus galleryState;
	
	private final int viewportWidth;
	private final int viewportHeight;
	private GalleryListener galleryListener;
	
	private GlLayer backgroundLayer;
	/**
	 * Both indexes stay -1 until setDefaultSelect; lastIndex then keeps the opening index while
	 * currentIndex follows swipes.
	 */
	private int currentIndex = -1;
	private int lastIndex = -1;
	
	private GalleryItem previousItem;
	private GalleryItem currentItem;
	private GalleryItem nextItem;
	/**
	 * Layer of the first item, exempt from the recycling done by the update listener; only
	 * setDefaultSelect assigns it.
	 */
	private GlLayer currentLayer;
	
	private final FlingDetector flingDetector;
	/**
	 * Angle ranges in degrees: horizontal -60 to 60 and vertical 60 to 120, swapped by
	 * onScreenRotated on quarter turns. singleTracker keeps its default range and is used only to
	 * start a gesture.
	 */
	private final AngleTracker horizontalTracker;
	private final AngleTracker verticalTracker;
	private final AngleTracker singleTracker;

	private final boolean vertical;
	private final boolean swapOrientation;
	private ManagedActivity.OnScreenRotationChangedListener rotationListener;
	
	private GalleryAdapter adapter;

	public GlGallery(Context context, GalleryListener listener, ReadingFeature feature, float rotation) {
		super(context);
		galleryListener = listener;
		
		flingDetector = new FlingDetector();
		horizontalTracker = new AngleTracker();
		horizontalTracker.setMinAngle(-60);
		horizontalTracker.setMaxAngle(60);
		verticalTracker = new AngleTracker();
		verticalTracker.setMinAngle(60);
		verticalTracker.setMaxAngle(120);
		singleTracker = new AngleTracker();
		
        // Every updated layer other than currentLayer is cast to BitmapBackground, and its bitmap
        // (when present) and thumbnail are recycled, freeing their pixel memory; a layer of
        // another type would fail the cast.
        setGlViewListener(new LayerUpdateListener() {
	        @Override
	        public void onUpdate(GlView view, GlLayer node) {
	        	if (node == currentLayer)
	        		return;
	        	
	        	BitmapBackground back = (BitmapBackground)node;
                Bitmap bitmap = back.getBitmap();
                if (bitmap != null)
                	bitmap.recycle();
                back.getThumbnail().recycle();
	        }
        });
		
		// Height is the reading area's height, while width is the display's pixel width. Both are
		// halved for the centre, e.g. 1080 x 1700 gives (540, 850).
		this.viewportHeight = feature.getReadingHeight();
		this.vertical = feature.getPageScrollMode() == PageScrollMode.TOP_TO_BOTTOM;
    	DisplayMetrics metric = context.getResources().getDisplayMetrics();
    	this.viewportWidth = metric.widthPixels;
    	
    	swapOrientation = (!vertical && rotation == 0.0f) || (vertical && rotation != 0.0f);
	}
	
	@Override
	public GalleryStatus getGlGalleryStatus(){
		return galleryState;
	}
	
	@Override
	public void setAnimation(GlLayer layer, TransformAnimation animation){
		super.setAnimation(layer, animation);
	}
	
	@Override
	public Transform getTransform(GlLayer layer){
		return (Transform)super.getTransform(layer);
	}
	
	@Override
	public void onOpened(){
		// animateTo(0, 0) hides the background at once. prepareNeighbors reads currentItem's
		// display rotation, and that item is still the one from setDefaultSelect unless
		// animateOpen switched items synchronously.
		if (galleryState == GalleryStatus.Opening){
			animateTo(0, 0);
			galleryState = GalleryStatus.Watching;
			animateOpen();
			prepareNeighbors();
		}
	}
	
	@Override
	public void close(){
		galleryState = GalleryStatus.Closing;
		if (galleryListener != null){
			galleryListener.onClosed(currentIndex, lastIndex);
		}
		// The image shown goes back to its place on the page, then the gallery goes. Animations end
		// on the GL thread, so destroy runs on the main thread.
		final Runnable destroy = new Runnable() {
			@Override
			public void run() {
				destroy();
			}
		};
		// close dereferences currentItem, so setDefaultSelect must have created one; cancel and
		// end both schedule destroy.
		setAnimation(currentItem.getLayer(), new TransformAnimation(currentItem.getTransform(), 300, new TransitionListener() {
			@Override
			public void onStart(Transition transition) { }

			@Override
			public void onCancel(Transition transition) {
				new Handler(Looper.getMainLooper()).post(destroy);
			}

			@Override
			public void onEnd(Transition transition) {
				new Handler(Looper.getMainLooper()).post(destroy);
			}
		}));
	}
	
	@Override
	public void destroy(){
		// Present only after the first touch, because detectGesture registers it lazily.
		if (rotationListener != null) {
			((ManagedActivity)DensityUtil.getActivity(getContext())).removeOnScreenRotationChangedListener(rotationListener);
		}
		
		// Unlike close, this calls galleryListener without a null check, so a gallery reaching
		// destroy needs a listener.
		galleryListener.onDestroyed();
		cleanupLayers();
		galleryState = GalleryStatus.Closed;
	}
	
	@Override
	public void pause(){
		active = false;
	}
	
	@Override
	public void resume(){
		active = true;
	}
	
	@Override
	public boolean isIdle(){
		return !animating && !gestureActive && !transitioning;
	}
	
	@Override
	public void startPeek(){
		// A peek needs an idle current item that is not busy. detectLayer(true) hands back a
		// layer, which is added as a new node at the item's transform with alpha 0.
		if (currentItem == null || currentItem.isBusy(this) || peeking || !isIdle())
			return;
		
		BitmapBackground layer = (BitmapBackground)currentItem.detachLayer(true);
		if (layer == null)
			return;
		
		Transform front = currentItem.createTransform(layer);
		front.setAlpha(0.f);
		addNode(layer, front);
		
		// The target copies translation, rotation and scales from front, so only alpha changes,
		// from 0 to 1 over 300 ms.
		Transform alphaTransform = new Transform(new float[]{ 
				front.getTranslation()[0], 
				front.getTranslation()[1], 
				1 }, 
				front.getRotation(), 
				front.getScaleX(), 
				front.getScaleY());
		alphaTransform.setAlpha(1.f);
		
		setAnimation(layer, new TransformAnimation(alphaTransform, 300));
		peeking = true;
	}
	
	@Override
	public void finishPeek(){
		if (!peeking)
			return;
		
		// Detaching with false returns the peek layer, which is removed from the scene; peeking is
		// cleared even when nothing comes back, so a later startPeek can run again.
		GlLayer node = currentItem.detachLayer(false);
		if (node == null){
			peeking = false;
			return;
		}
		removeNode(node);
		peeking = false;
	}
	
	@Override
	public void animateTo(float alpha, long duration){
		if (backgroundLayer == null)
			return;
		
		// Always targets the viewport centre, unrotated at scale 1, so only alpha varies; a
		// duration of 0 applies it at once, as onOpened does.
		Transform center = new Transform(new float[]{ viewportWidth / 2.f, viewportHeight / 2.f, 1 }, 0, 1, 1);
		center.setAlpha(alpha);
		setAnimation(backgroundLayer, new TransformAnimation(center, duration));
	}
	
	@Override
	public boolean isPaused(){
		return !active;
	}
	
	@Override
	public int getViewportWidth(){
		return viewportWidth;
	}
	
	@Override
	public int getViewportHeight(){
		return viewportHeight;
	}
	
	public void setGlGalleryStatus(GalleryStatus status) {
		galleryState = status;
	}
	
	public void setBackgroundModel(BitmapBackground model) {
		// Any earlier background is removed first, so only one background node exists at a time.
		if (backgroundLayer != null)
			removeNode(backgroundLayer);
		backgroundLayer = model;
		addNode(backgroundLayer, centeredTransform(model));
	}
	
	public void resetDrag() {
		if (currentItem != null)
			currentItem.reset();
	}
	
	public void setAdapter(GalleryAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void detectGesture(final View view, final MotionEvent event,
			boolean prepared, final ReadingItem.TouchListener listener) {
		
		// Touches are dropped entirely while the opening transition runs.
		if (transitioning)
			return;
		
		// Registered on the first touch; it captures that first view, which onScreenRotated then
		// uses for every rotation.
		if (rotationListener == null) {
			rotationListener = new ManagedActivity.OnScreenRotationChangedListener() {
				@Override
				public void onScreenRotationChanged(int rotation) {
					onScreenRotated(view, rotation);
				}
			};
			
			((ManagedActivity)DensityUtil.getActivity(getContext())).addOnScreenRotationChangedListener(rotationListener);
		}
		
		if (galleryState == GalleryStatus.Watching) {
						
			// During a drag, each event feeds the fling detector and both axis trackers and then
			// returns, so it never reaches the current item.
			if (gestureActive) {
				flingDetector.touch(view, event, prepared, new FlingDetector.FlingListener() {
					@Override
					public void onFling(ReadingItem item, View owner,	PointF start, PointF velocity) {
						endGesture(owner, velocity);
					}
					@Override
					public void onTouchDown(View view, PointF point) {
					}
					@Override
					public void onTouchUp(View view, PointF point) {
					}
					@Override
					public void onTouchCancel(View view, PointF point) {
					}
				});
				
				// A release without a fling still ends the gesture, passing the platform's minimum
				// fling velocity along x with zero y. If the fling detector already ended it,
				// gestureActive is false and this call only re-enables the trackers. At rotation 0
				// with width 1080, a release at x 600 goes to the previous item and one at x 400
				// stays.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					endGesture(view, new PointF(ViewConfiguration.get(view.getContext()).getScaledMinimumFlingVelocity(), 0));
				}
				
				horizontalTracker.touch(view, event, prepared, new AngleTracker.AngleListener() {
					@Override
					public void onScroll(ReadingItem item, View owner,
							PointF start, PointF current) {
						// Whichever tracker triggers first turns the other off, so a drag keeps to
						// one axis until endGesture enables both again.
						if (horizontalTracker.isTriggered()) {
							verticalTracker.setEnabled(false);
							onPrimaryScroll(owner, event, start, current);
						}
					}
					@Override
					public void onTouchDown(View view, PointF point) {
					}
					@Override
					public void onTouchUp(View view, PointF point) {
					}
					@Override
					public void onTouchCancel(View view, PointF point) {
					}
				});
				
				verticalTracker.touch(view, event, prepared, new AngleTracker.AngleListener() {
					@Override
					public void onScroll(ReadingItem item, View owner,
							PointF start, PointF current) {
						if (verticalTracker.isTriggered()) {
							horizontalTracker.setEnabled(false);
							onSecondaryScroll(owner, event, start, current);
						}
					}
					@Override
					public void onTouchDown(View view, PointF point) {
					}
					@Override
					public void onTouchUp(View view, PointF point) {
					}
					@Override
					public void onTouchCancel(View view, PointF point) {
					}
				});
				return;
				
			} else {	// not gestureActive
				// If startGesture accepts this scroll, it sets gestureActive, so the same event
				// skips the dispatch below and later events go to the trackers.
				singleTracker.touch(view, event, prepared, new AngleTracker.AngleListener() {
					@Override
					public void onScroll(ReadingItem item, View owner,
							PointF start, PointF current) {
						startGesture(owner, event);
					}
					@Override
					public void onTouchDown(View view, PointF point) {
					}
					@Override
					public void onTouchUp(View view, PointF point) {
					}
					@Override
					public void onTouchCancel(View view, PointF point) {
					}
				});
			}
		} // watching state
		
		
		// Reached for every event outside Watching too, so currentItem must exist from
		// setDefaultSelect onward.
		if (!animating && !gestureActive)
			currentItem.dispatchTouch(view, event, prepared, listener);
	}
	
	/**
	 * Resets all four detectors with the given flag and passes it to the current item, which must
	 * be non-null.
	 */
	public void restartGesture(View view, boolean active) {
		horizontalTracker.reset(view, active);
		singleTracker.reset(view, active);
		verticalTracker.reset(view, active);
		flingDetector.reset(view, active);
		
		currentItem.setActive(view, active);
	}
	
	public void setDefaultSelect(int index) {
		// The assert runs only when assertions are enabled; an index outside 0 to count - 1 leaves
		// the gallery unchanged.
		assert(adapter != null);
		if (index < 0 || index > adapter.getCount() - 1)
			return;
		currentIndex = index;
		lastIndex = currentIndex;
		currentItem = adapter.createItem(currentIndex, this, false);
        if(currentItem == null)
        	return;
        currentLayer = currentItem.getLayer();
		addNode(currentItem.getLayer(), currentItem.getTransform());
	}
	
	private void startGesture(View view, MotionEvent event) {
		// Ignored while paused, while settling or opening, or with two or more pointers; starting
		// a drag removes any peek layer first.
		if (!active || !isIdle() || event.getPointerCount() >= 2)
			return;
		
		gestureActive = true;
		finishPeek();
	}
	
	private void endGesture(View view, PointF velocity) {
		// The settle step is skipped unless a gesture is running and no settle animation is in
		// progress, but the trackers are re-enabled in every case.
		if (gestureActive && !animating) {
			gestureActive = false;
			if (reverseOnRelease) {
				resetDrag();
				reverseOnRelease = false;
			} else {
				settleGesture(view, velocity);
			}
		}
		horizontalTracker.setEnabled(true);
		verticalTracker.setEnabled(true);
	}
	
	private void onPrimaryScroll(View view, MotionEvent event, PointF start, PointF current) {
		onHorizontalScroll(view, event, start, current);
	}
	
	private void onSecondaryScroll(View view, MotionEvent event, PointF start, PointF current) {
		onVerticalScroll(view, event, start, current);
	}
	
	private void onHorizontalScroll(View view, MotionEvent event, PointF start, PointF current) {
		if (gestureActive) {
			// A busy item or a multi-finger touch goes to the current item's release instead of
			// dragging the items.
			if (currentItem.isBusy(view) || event.getPointerCount() >= 2) {
				currentItem.release(current, view);
			} else {
				moveItems(current, view);
			}
		}
	}
	
	private void onVerticalScroll(View view, MotionEvent event, PointF start, PointF current) {
		// A busy item ends the vertical slide at once, clearing reverseOnRelease and re-enabling
		// both trackers so the next move may pick either axis; otherwise the current item slides
		// alone and will be reset on release.
		if (currentItem.isBusy(view)) {
			reverseOnRelease = false;
			currentItem.release(current, view);
			
			horizontalTracker.setEnabled(true);
			verticalTracker.setEnabled(true);
			return;
		}
		reverseOnRelease = true;
		currentItem.slide(current, view);
	}
	
	private void prepareNeighbors() {
		// Previous item, unless at the list start
		if (currentIndex > 0) {
			previousItem = adapter.createItem(currentIndex - 1, this, true);
			addNode(previousItem.getLayer(), previousItem.getTransform());
			// Neighbours sit at offsets -1 and 3 around the current item's 1, which are the values
			// previousOffset and nextOffset give at rotation 0.
			previousItem.alignTransform(this, -1, currentItem.getDisplayTransform().getRotation());
		}
		
		// Next item, unless at the list end
		if (currentIndex < adapter.getCount() - 1) {
			nextItem = adapter.createItem(currentIndex + 1, this, true);
			addNode(nextItem.getLayer(), nextItem.getTransform());
			nextItem.alignTransform(this, 3, currentItem.getDisplayTransform().getRotation());
		}
	}
	
	private void animateOpen() {
		// A second item for the same index is created with preload true and takes over from the
		// one built by setDefaultSelect.
		transitioning = true;
		final GalleryItem opening = adapter.createItem(currentIndex, this, true);
		addNode(opening.getLayer(), opening.getTransform());
				
		Transform thumbTransform = currentItem.getDisplayTransform();
		// On-screen thumbnail size is display scale times pixel size. Dividing it by the new
		// item's thumbnail size gives a start scale covering the same area: a 200 px thumbnail
		// shown at scale 2 is 400 px, so a 100 px new thumbnail starts at scale 4.
		float thumbWidth = thumbTransform.getScaleX() * ((BitmapBackground)currentItem.getLayer()).getThumbnail().getWidth();
		float thumbHeight = thumbTransform.getScaleY() * ((BitmapBackground)currentItem.getLayer()).getThumbnail().getHeight();
		
		float targetScaleX = thumbWidth / ((BitmapBackground)opening.getLayer()).getThumbnail().getWidth();
		float targetScaleY = thumbHeight / ((BitmapBackground)opening.getLayer()).getThumbnail().getHeight();
		
		final Transform target = new Transform(new float[] { 
				thumbTransform.getTranslation()[0], 
				thumbTransform.getTranslation()[1], 
				1 }, 
				thumbTransform.getRotation(),
				targetScaleX,
				targetScaleY, 1);
		
		final Transform fade = currentItem.getDisplayTransform();
		final Transform front = opening.computeTransform(this, 1, thumbTransform.getRotation());
		
		float desiredWidth = front.getScaleX() * ((BitmapBackground)opening.getLayer()).getThumbnail().getWidth();
		float desiredHeight = front.getScaleY() * ((BitmapBackground)opening.getLayer()).getThumbnail().getHeight();
		// The entry animation runs only when the full-screen size differs from the thumbnail's
		// on-screen size by more than 2 px in width or height; otherwise the new item takes over
		// at once.
		boolean zoomedOut = (Math.abs(desiredWidth - thumbWidth) > 2) || (Math.abs(desiredHeight - thumbHeight) > 2);
		
		if (zoomedOut) {
			// The new item starts invisible over the thumbnail, the old one fades out over 300 ms
			// and the new one moves to front; both cancel and end call setCurrent, so
			// transitioning is cleared either way.
			target.setAlpha(0.f);
			setTransform(opening.getLayer(), target);
			
			fade.setAlpha(0.f);
			setAnimation(currentItem.getLayer(), new TransformAnimation(fade, 300));
			
			setAnimation(opening.getLayer(), new TransformAnimation(front, 300,
					new TransitionListener() {
						@Override
						public void onStart(Transition transition) { }
						
						@Override
						public void onCancel(Transition transition) {
							setCurrent(opening, front);
						}
						
						@Override
						public void onEnd(Transition transition) {
							setCurrent(opening, front);
						}
					}));
		} else {
			target.setAlpha(1.f);
			setTransform(opening.getLayer(), target);
			setCurrent(opening, front);
		}
	}
	
	private void setCurrent(GalleryItem opening, Transform front) {
		// transitioning is cleared before startPeek because startPeek requires isIdle.
		removeNode(currentItem.getLayer());
		currentItem = opening;
		transitioning = false;
		currentItem.applyTransform(new PointF(front.getTranslation()[0], front.getTranslation()[1]), 
				front.getRotation(), 
				front.getScaleX());
		startPeek();
	}
	
	private Transform centeredTransform(BitmapBackground model) {
		// The model is not read; every background sits at the viewport centre, unrotated at scale
		// 1.
		return new Transform(new float[]{ viewportWidth / 2.f, viewportHeight / 2.f, 1 }, 0, 1, 1);
	}
	
	private void settleGesture(final View view, final PointF velocity) {
		if (animating)
			return;
		
		// animating stays true until the chosen animation's callback clears it, so each branch
		// below passes a callback that does so.
		animating = true;
		
		if (currentItem.isBusy(view)) {
			currentItem.animateTo(view, new Runnable() {
				@Override
				public void run() {
					animating = false;
				}
			});
			return;
		}
		
		// -1 moves to the previous item, 1 to the next, and 0 keeps the current one.
		int direction = computeSwipeDirection(velocity);
		
		if (direction == -1) { // back
			slideToPrevious(view);
			return;
		} else if (direction == 1) { // front
			slideToNext(view);
			return;
		}

		settleCurrent(view);
	}
	
	private void settleCurrent(View view) {
		// Neighbours return to their resting offsets for the current rotation and the current item
		// returns to 1; only the current item's callback clears animating and restarts the peek.
		float rotation = currentItem.getDisplayTransform().getRotation();
		
		if (nextItem != null) {
			nextItem.animateTo(view, null, nextOffset(rotation));
		}
		
		if (previousItem != null) {
			previousItem.animateTo(view, null, previousOffset(rotation));
		}
		
		if (currentItem != null) {
			currentItem.animateTo(view, new Runnable() {
				@Override
				public void run() {
					animating = false;
					startPeek();
				}
			}, 1);
		}
	}
	
	private void slideToPrevious(View view) {
		// At rotation 0 the slots are -1, 1 and 3 for previous, current and next, so going back
		// sends next to 5 (3 with no previous item), current to 3 and previous to 1. The next
		// layer is removed afterwards only if a previous item exists.
		if (nextItem != null) {
			final GalleryItem next = nextItem;
			float rotation = currentItem.getDisplayTransform().getRotation();
			
			next.animateTo(view, new Runnable() {
				@Override
				public void run() {
					if (!noPrevious()) {
						removeNode(next.getLayer());
					}
				}
			}, computeFrontOffset(false, rotation));
		}
		
		// At the first item there is nothing to show, so the current item springs back to offset
		// 1.
		if (noPrevious()) {
			currentItem.animateTo(view, new Runnable() {
				@Override
				public void run() {
					animating = false;
					startPeek();
				}
			}, 1);
			return;
		}
		
		float rotation = currentItem.getDisplayTransform().getRotation();
		
		currentItem.animateTo(view, null, computeSideOffset(false, rotation));
		
		previousItem.animateTo(view, new Runnable() {
			@Override
			public void run() {
				// Everything shifts down by one: the old current item becomes next, and a new
				// previous item is aligned at previousOffset unless the list start is reached.
				nextItem = currentItem;
				currentItem = previousItem;
				currentIndex--;
				
				if (currentIndex - 1 >= 0) {
					previousItem = adapter.createItem(currentIndex - 1, GlGallery.this, true);
					addNode(previousItem.getLayer(), previousItem.getTransform());
					
					float rotation = currentItem.getDisplayTransform().getRotation();
					setTransform(previousItem.getLayer(), previousItem.alignTransform(GlGallery.this, previousOffset(rotation), rotation));
				} else {
					previousItem = null;
				}
				
				animating = false;
				startPeek();
			}
		}, 1);
	}
	
	private void slideToNext(View view) {
		// Mirrors slideToPrevious: at rotation 0, previous goes from -1 to -3 and is then removed,
		// current goes from 1 to -1, and next goes from 3 to 1. With no next item, previous goes
		// to -1 and is kept.
		if (previousItem != null) {
			final GalleryItem previous = previousItem;
			float rotation = currentItem.getDisplayTransform().getRotation();
			
			previous.animateTo(view, new Runnable() {
				@Override
				public void run() {
					if (!noNext()) {
						removeNode(previous.getLayer());
					}
				}
			}, computeBackOffset(true, rotation));
		}
		
		if (noNext()) {
			currentItem.animateTo(view, new Runnable() {
				@Override
				public void run() {
					animating = false;
					startPeek();
				}
				
			}, 1);
			return;
		}
		
		float rotation = currentItem.getDisplayTransform().getRotation();
		currentItem.animateTo(view, null, computeSideOffset(true, rotation));
		
		nextItem.animateTo(view, new Runnable() {
			@Override
			public void run() {
				// Everything shifts up by one, and a new next item is aligned at nextOffset for
				// the current rotation unless the list end is reached.
				previousItem = currentItem;
				currentItem = nextItem;
				currentIndex++;
				
				if (currentIndex + 1 <= adapter.getCount() - 1) {
					nextItem = adapter.createItem(currentIndex + 1, GlGallery.this, true);
					addNode(nextItem.getLayer(), nextItem.getTransform());
					
					float rotation = currentItem.getDisplayTransform().getRotation();
					setTransform(nextItem.getLayer(), nextItem.alignTransform(GlGallery.this, nextOffset(rotation), rotation));
				} else {
					nextItem = null;
				}
				
				animating = false;
				startPeek();
			}
		}, 1);
	}
	
	private void moveItems(PointF current, View view) {
		// Every existing item receives the same pointer position, so all of them are dragged
		// together.
		if (currentItem != null)
			currentItem.drag(current, view);
		
		if (previousItem != null)
			previousItem.drag(current, view);
		
		if (nextItem != null)
			nextItem.drag(current, view);
	}
	
	private void onScreenRotated(View view, int rotation) {
		// With no current item, flinged stays true and both rotations stay 0, so the ranges are
		// left as they are and any peek is still finished.
		boolean flinged = true;
		float oldRotation = 0;
		float currentRotation = 0;
		
		if (currentItem != null) {
			oldRotation = currentItem.getDisplayTransform().getRotation();
			// handleFling turns the current item to the new screen rotation; its result decides
			// whether the tracker ranges and the peek are updated.
			flinged = currentItem.handleFling(view, rotation, 1, true);
			currentRotation = currentItem.getDisplayTransform().getRotation();
		}
		
		// Neighbours move to the offsets that nextOffset and previousOffset give for the current
		// item's new rotation.
		if (nextItem != null)
			nextItem.moveTo(view, currentRotation, nextOffset(currentRotation), false);
		
		if (previousItem != null)
			previousItem.moveTo(view, currentRotation, previousOffset(currentRotation), false);
		
		if (flinged) {
			float rotationDelta = Math.abs(oldRotation - currentRotation);
			// Only a quarter turn swaps the axes. Starting from the initial ranges, vertical
			// becomes min -60, max 60 and horizontal becomes min 60, max 120.
			if (rotationDelta == 90 || rotationDelta == 270) {
				// The axes swap, so the angle ranges of both trackers swap too
				float bottom = verticalTracker.getMaxAngle();
				float top = verticalTracker.getMinAngle();
				verticalTracker.setMinAngle(horizontalTracker.getMinAngle());
				verticalTracker.setMaxAngle(horizontalTracker.getMaxAngle());
				horizontalTracker.setMinAngle(top);
				horizontalTracker.setMaxAngle(bottom);
			}
			finishPeek();
		}
	}
	
	private int nextOffset(float rotation) {
		// -1 at rotation 90 or 180, else 3. previousOffset mirrors it, so at 0, 90, 180 and 270
		// the two neighbours sit on opposite sides of the current item's 1.
		return rotation == 180 || rotation == 90 ? -1 : 3;
	}
	
	private int previousOffset(float rotation) {
		return rotation == 270 || rotation == 0 ? -1 : 3;
	}
	
	private boolean noPrevious() {
		return previousItem == null;
	}
	
	private boolean noNext() {
		return nextItem == null;
	}
	
	private int computeSwipeDirection(PointF velocity) {
		Transform transform = currentItem.getDisplayTransform();
		// The axis follows the rotation: x and the width at 0 or 180, y and the height otherwise.
		// An item moving back toward the centre line stays. For example, at rotation 0 with width
		// 1080, x 700 with velocity -800 keeps it, since 700 is at least 540, while x 300 with the
		// same velocity returns 1.
		int rotation = (int)transform.getRotation();
		int threshold = (rotation == 0 || rotation == 180 ? viewportWidth : viewportHeight) / 2;
		float vel = (rotation == 0 || rotation == 180 ? velocity.x : velocity.y);
		float current = (rotation == 0 || rotation == 180 ? transform.getTranslation()[0] : transform.getTranslation()[1]);
		
		if(vel <= 0 && current >= threshold || vel > 0 && current <= threshold)
			return 0;
		
		// The sign meaning forward flips with rotation: negative x at 0, positive y at 90,
		// positive x at 180 and negative y otherwise.
		if (rotation == 0) {
			return (velocity.x <= 0 ? 1 : -1);
		} else if (rotation == 90) {
			return (velocity.y >= 0 ? 1 : -1);
		} else if (rotation == 180) {
			return (velocity.x >= 0 ? 1 : -1);
		} else {
			return (velocity.y <= 0 ? 1 : -1);
		}
	}
	
	/**
	 * Going back, rotations 0 and 270 send the next item to 5 (3 with no previous item), and any
	 * other rotation sends it to -3 (-1).
	 */
	private int computeFrontOffset(boolean forward, float rotation) {
		if (forward) { // forward
			return 1;
		} else { // backward
			if (rotation != 0 && rotation != 270) {
				return noPrevious() ? -1 : -3;
			}
			return noPrevious() ? 3 : 5;
		}
	}
	
	/**
	 * Going forward, rotations 0 and 270 send the previous item to -3 (-1 with no next item), and
	 * any other rotation sends it to 5 (3).
	 */
	private int computeBackOffset(boolean forward, float rotation) {
		if (forward) {
			if (rotation != 0 && rotation != 270) {
				return noNext() ? 3 : 5;
			}
			return noNext() ? -1 : -3;
		} else {
			return 1;
		}
	}
	
	/**
	 * Going forward, the current item leaves to -1 at rotation 0 or 270 and to 3 otherwise; going
	 * back, it leaves to -1 at 180 or 90 and to 3 otherwise.
	 */
	private int computeSideOffset(boolean forward, float rotation) {
		if (forward) {
			return rotation != 0 && rotation != 270 ? 3 : -1;
		} else {
			return rotation != 180 && rotation != 90 ? 3 : -1;
		}
	}
	
	private void cleanupLayers() {
		// Removes each item and background layer that still exists; the fields themselves keep
		// their references.
		if (previousItem != null)
			removeNode(previousItem.getLayer());
		
		if (nextItem != null)
			removeNode(nextItem.getLayer());
		
		if (currentItem != null)
			removeNode(currentItem.getLayer());
		
		if (backgroundLayer != null)
			removeNode(backgroundLayer);
	}
}
