/*
 * Shows an IllustrationPage's bitmap in a frame sized to the illustration's style dimensions and
 * reports the scale that would fit it to the space offered. The frame computes that scale during
 * each measure. onEnter and onExit switch between fit-inside and fill scaling, and the change
 * applies at the next measure. getFitScale returns the latest computed value.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.reader.domain.book.IllustrationPage;

public class IllustrationWatchingView extends DocImageWatchingView {

	private final IllustrationPage image;
	private final ImageFrame imageFrame;

	public IllustrationWatchingView(Context context, IllustrationPage image) {
		super(context);
		this.image = image;
		this.imageFrame = new ImageFrame(context);
		setContent(imageFrame, null);
	}

	private class ImageFrame extends FrameLayout {
		private final ImageView imageView;
		private Bitmap cachedBitmap;
		private boolean fitInside = false;
		private float scale = 1;

		private Transformation transformation = new Transformation();

		public ImageFrame(Context context) {
			super(context);
			imageView = new ImageView(context);
			imageView.setImageBitmap(image.getBitmap());
			addView(imageView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					android.view.Gravity.CENTER));
		}

		public float getScale() {
			return scale;
		}

		public void setFitInside(boolean fitInside) {
			this.fitInside = fitInside;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			final int height = MeasureSpec.getSize(heightMeasureSpec);

			final int childWidth = image.getStyle()
					.getWidth();
			final int childHeight = image.getStyle()
					.getHeight();

			for (int i = 0; i < getChildCount(); ++i) {
				final View child = getChildAt(i);
				measureChild(child,
						MeasureSpec.makeMeasureSpec(childWidth,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(childHeight,
								MeasureSpec.EXACTLY));
			}

			// 适应模式取较小的缩放比，否则取较大的缩放比
			if (fitInside)
				scale = Math.min((float) width / childWidth, (float) height
						/ childHeight);
			else
				scale = Math.max((float) width / childWidth, (float) height
						/ childHeight);

			setMeasuredDimension(childWidth, childHeight);
		}


		@Override
		protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
			boolean res = super.drawChild(canvas, child, drawingTime);
			return res;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			if (cachedBitmap != null) {
				cachedBitmap.recycle();
				cachedBitmap = null;
			}
		}
	}

	@Override
	public float getFitScale() {
		return imageFrame.getScale();
	}

	@Override
	public void onEnter() {
		super.onEnter();
		imageFrame.setFitInside(true);
	}

	@Override
	public void onExit() {
		super.onExit();
		imageFrame.setFitInside(false);
	}

}
