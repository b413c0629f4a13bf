package com.syteria.reader.ui.general;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.ReadingItem;
import com.syteria.core.ui.TapHandler;

/**
 * One image of a {@link GlGallery}. Items sit in slots along the paging axis, counted in half
 * viewports from the leading edge: slot 1 is the centre, -1 the previous page and 3 the next one
 * (the axis is the width at rotations 0 and 180, the height at 90 and 270). An item is fitted to
 * the viewport, turned with the screen, dragged along the axis and slid across it; its caption
 * (createTitleBitmap) shows as a separate layer while the gallery peeks. A tap closes the gallery.
 */
public abstract class GalleryItem {
	private final Activity activity;
	private final BitmapBackground layer;
	private final Transform transform;
	private final GalleryItemHost host;
	private final TapHandler tapDetector = new TapHandler();
	private BitmapBackground titleLayer = null;
	private int slot = 1;

	public GalleryItem(Activity activity, BitmapBackground layer, Transform transform, GalleryItemHost host) {
		this.activity = activity;
		this.layer = layer;
		this.transform = transform;
		this.host = host;
	}

	/** The caption drawn for a viewport this wide and high, with this padding; null for none. */
	public abstract Bitmap createTitleBitmap(int width, int height, int padding);

	public boolean isInteractive() {
		return false;
	}

	public GlLayer getLayer() {
		return layer;
	}

	/** Where the item starts: its place on the page. */
	public Transform getTransform() {
		return transform;
	}

	/** Where the item is shown now. */
	public Transform getDisplayTransform() {
		final Transform shown = host.getTransform(layer);
		return shown != null ? shown : transform;
	}

	/** The item fitted into the viewport at a slot, turned by rotation. */
	public Transform computeTransform(GalleryItemHost gallery, int offset, float rotation) {
		final int vw = gallery.getViewportWidth();
		final int vh = gallery.getViewportHeight();
		final boolean across = rotation == 90 || rotation == 270;
		final float w = across ? layer.getThumbnail().getHeight() : layer.getThumbnail().getWidth();
		final float h = across ? layer.getThumbnail().getWidth() : layer.getThumbnail().getHeight();
		final float scale = Math.min(vw / w, vh / h);
		final float x = across ? vw / 2f : offset * vw / 2f;
		final float y = across ? offset * vh / 2f : vh / 2f;
		return new Transform(new float[] { x, y, 1 }, rotation, scale, scale);
	}

	/** Places the item at a slot now. */
	public Transform alignTransform(GalleryItemHost gallery, int offset, float rotation) {
		slot = offset;
		final Transform target = computeTransform(gallery, offset, rotation);
		host.setTransform(layer, target);
		return target;
	}

	public void applyTransform(PointF translation, float rotation, float scale) {
		host.setTransform(layer, new Transform(new float[] { translation.x, translation.y, 1 }, rotation, scale, scale));
	}

	/** Animates back to the item's slot. */
	public void animateTo(View view, Runnable onEnd) {
		animateTo(view, onEnd, slot);
	}

	public void animateTo(View view, final Runnable onEnd, int offset) {
		slot = offset;
		final Transform target = computeTransform(host, offset, getDisplayTransform().getRotation());
		host.setAnimation(layer, new TransformAnimation(target, 300, new TransitionListener() {
			@Override
			public void onStart(Transition transition) {
			}

			@Override
			public void onCancel(Transition transition) {
				if (onEnd != null) {
					onEnd.run();
				}
			}

			@Override
			public void onEnd(Transition transition) {
				if (onEnd != null) {
					onEnd.run();
				}
			}
		}));
	}

	public void moveTo(View view, float rotation, int offset, boolean animate) {
		slot = offset;
		final Transform target = computeTransform(host, offset, rotation);
		if (animate) {
			host.setAnimation(layer, new TransformAnimation(target, 300));
		} else {
			host.setTransform(layer, target);
		}
	}

	/** Turns the item with the screen; false when it is turned so already. */
	public boolean handleFling(View view, int rotation, int offset, boolean animate) {
		if (getDisplayTransform().getRotation() == rotation) {
			return false;
		}
		moveTo(view, rotation, offset, animate);
		return true;
	}

	/** Moves the item along the paging axis by a finger's move. */
	public void drag(PointF delta, View view) {
		final Transform shown = getDisplayTransform();
		final boolean across = shown.getRotation() == 90 || shown.getRotation() == 270;
		shift(shown, across ? 0 : delta.x, across ? delta.y : 0);
	}

	/** Moves the item across the paging axis by a finger's move. */
	public void slide(PointF delta, View view) {
		final Transform shown = getDisplayTransform();
		final boolean across = shown.getRotation() == 90 || shown.getRotation() == 270;
		shift(shown, across ? delta.x : 0, across ? 0 : delta.y);
	}

	/** Moves this item alone, out of step with its neighbours. */
	public void release(PointF delta, View view) {
		drag(delta, view);
	}

	private void shift(Transform shown, float dx, float dy) {
		final float[] t = shown.getTranslation();
		host.setTransform(layer, new Transform(new float[] { t[0] + dx, t[1] + dy, t[2] }, shown.getRotation(), shown.getScaleX(), shown.getScaleY(), shown.getAlpha()));
	}

	/** Whether the item is handling a gesture of its own. */
	public boolean isBusy(View view) {
		return false;
	}

	/** Goes back to the item's slot. */
	public void reset() {
		moveTo(null, getDisplayTransform().getRotation(), slot, true);
	}

	/**
	 * With attach, builds the caption layer and returns it (null without a caption); without,
	 * returns the caption layer and forgets it.
	 */
	public GlLayer detachLayer(boolean attach) {
		if (!attach) {
			final GlLayer title = titleLayer;
			titleLayer = null;
			return title;
		}
		final Bitmap title = createTitleBitmap(host.getViewportWidth(), host.getViewportHeight(), DensityUtil.dip2px(activity, 16));
		titleLayer = title == null ? null : new BitmapBackground(title);
		return titleLayer;
	}

	/** The caption layer sits at the bottom of the viewport. */
	public Transform createTransform(GlLayer caption) {
		final Bitmap title = ((BitmapBackground) caption).getThumbnail();
		return new Transform(new float[] { host.getViewportWidth() / 2f, host.getViewportHeight() - title.getHeight() / 2f, 2 }, 0);
	}

	public void dispatchTouch(View view, MotionEvent event, boolean consumed, ReadingItem.TouchListener listener) {
		// The gallery opens once the fingers that opened it are lifted.
		if (host.getGlGalleryStatus() == GlGallery.GalleryStatus.Opening
				&& (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
			host.onOpened();
			return;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			tapDetector.reset(view, true);
		}
		tapDetector.touch(view, event, consumed, new TapHandler.TapListener() {
			@Override
			public void onTap(View v, PointF point) {
				host.close();
			}
		});
	}

	public void setActive(View view, boolean active) {
		tapDetector.reset(view, active);
	}
}
