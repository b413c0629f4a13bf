/*
 * Stacks two full-size layers: a content layer underneath for views placed at given bounds, and a
 * DocImagesView above it for page images. showPage adds an image and, when both a view and bounds
 * are given, places that view. reset empties both layers.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class DocInteractionView extends FrameLayout {
	private final DocImagesView imagesView;
	private final ContentLayer contentLayer;

	public DocInteractionView(Context context) {
		super(context);

		contentLayer = new ContentLayer(context);

		imagesView = new DocImagesView(context);

		addView(contentLayer, new FrameLayout.LayoutParams(-1, -1));
		// Because it is added last, the images layer draws above the content layer and gets
		// touches first.
		addView(imagesView, new FrameLayout.LayoutParams(-1, -1));
	}

	public void showPage(DocImageView imageView, View contentView, Rect contentBounds) {
		imagesView.addImage(imageView);
		if (contentView != null && contentBounds != null)
			contentLayer.addAndLayout(contentView, contentBounds);
	}

	public void reset() {
		imagesView.clearImages();
		contentLayer.removeAllViews();
	}

	private class ContentLayer extends FrameLayout {
		public ContentLayer(Context context) {
			super(context);
		}

		public void addAndLayout(View child, Rect bounds) {
			// Adds the child without requesting a layout pass, then measures it to exactly the
			// bounds' size and places it at those bounds by hand.
			addViewInLayout(child, getChildCount(), new FrameLayout.LayoutParams(-2, -2), true);
			child.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
			child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}
}
