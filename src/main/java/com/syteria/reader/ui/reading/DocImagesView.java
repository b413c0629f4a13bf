/*
 * Zooms the active page image to fill this view and puts it back at its original page bounds,
 * working with a ReadingFeature component taken from the host context. Activation passes flag 32
 * to updateFlags and turns off scrolling in both the feature and the reading controller.
 * Deactivation restores the image's size and position and turns scrolling back on. A listener
 * registered while attached watches bit 32 in the values given to onPageSizeChanged and animates
 * the image out when that bit clears.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.TransformView;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.domain.book.BookRange;

public class DocImagesView extends ImagesView {
	private boolean zoomedIn = false;
	/**
	 * One listener instance is created here, so the instance removed on detach is the same one
	 * added on attach.
	 */
	private final ReadingEventListener listener = this.ensureMaskView();
	private final ReadingFeature imageManager;

	public DocImagesView(Context context) {
		super(context);
		this.imageManager = ManagedContextWrapper.findHostContext(context).getComponent(ReadingFeature.class);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.imageManager.addEventListener(this.listener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.imageManager.removeEventListener(this.listener);
	}

	@Override
	protected void activateActiveView() {
		super.activateActiveView();

		// Records the zoom so that deactivateActiveView undoes the layout and scroll changes only
		// after an activation.
		zoomedIn = true;
		final View view = getActiveImageView();
		imageManager.updateFlags(32, 0);
		imageManager.disableScroll();
		ReaderAppBase.getInstance2().getReadingController().disableScroll();
		view.setLayoutParams(new TransformView.LayoutParams(-1, -1, 17));
		applyTransform(view, new TransformView.Transform());
	}

	@Override
	protected void deactivateActiveView() {
		if (zoomedIn) {
			zoomedIn = false;
			final DocImageView view = getActiveImageView();
			final Rect r = view.getOriginBounds();
			// Restores the image's original size, and the transform below moves it back to the
			// bounds' top-left corner on the page.
			view.setLayoutParams(new TransformView.LayoutParams(r.width(), r.height(), 51));
			applyTransform(view, new TransformView.Transform(1, r.left, r.top));
			imageManager.enableScroll();
			ReaderAppBase.getInstance2().getReadingController().enableScroll();
		}
		super.deactivateActiveView();
	}

	@Override
	protected TransformView.Transform getDeActiveDrawingTransform() {
		final Rect r = getActiveImageView().getOriginBounds();
		final TransformView.Transform result = super.getDeActiveDrawingTransform();
		if (zoomedIn) {
			// The larger ratio is used for both axes. For bounds (100,100)-(400,300) in a 1000x800
			// view, the scale is max(0.3, 0.25) = 0.3, dx = 250 - 500 = -250 and dy = 200 - 400 =
			// -200.
			float s = Math.max(r.width() * 1.f / getWidth(), r.height() * 1.f / getHeight());
			int dx = r.centerX() - getWidth() / 2;
			int dy = r.centerY() - getHeight() / 2;
			return new TransformView.Transform(1, dx, dy, 0, s, s);
		} else {
			return result;
		}
	}

	@Override
	protected void notifyActiveChanged() {
		// Passes the same flag as activateActiveView, with the two arguments in the opposite
		// order.
		imageManager.updateFlags(0, 32);
	}

	@Override
	protected void onImageSelected(DocImageView view) {
		imageManager.onTextAction(view.getImage(), view.getOriginBounds());
	}

	private ReadingEventListener ensureMaskView() {
		return new ReadingEventListener() {
			@Override
			public void onPageSizeChanged(ReadingFeature api, int oldSize, int newSize) {
				// Leave the zoomed image once flag 32 has been cleared
				boolean oldZoomMode = (oldSize & 32) == 32;
				boolean newZoomMode = (newSize & 32) == 32;
				DocImageView aiv = getActiveImageView();

				// Acts only when the bit goes from set to clear and the image is still zoomed, so
				// the animation is not started twice.
				if (oldZoomMode && !newZoomMode && aiv != null && aiv != null) {
					if (zoomedIn) {
						animateOutActiveView();
					}
				}
			}

			@Override
			public void onRangeChanged(ReadingFeature api, BookRange oldRange, BookRange newRange) {
			}

			@Override
			public void onTimeChanged(ReadingFeature api, long time) {
			}

			@Override
			public void onBrightnessChanged(ReadingFeature api, float value) {
			}
		};
	}
}
