/*
 * Draws one drawable inside the padding of a bordered view, placed by the view's scale type, and
 * measures as the drawable's intrinsic size plus padding. Setting a new picture triggers both a
 * layout and a redraw. The view registers as the drawable's callback so that an animated drawable
 * can ask it to redraw, and verifyDrawable accepts that drawable.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syteria.core.ui.BorderView;

/**
 * A view that draws one picture inside its padding, sized by its scale type.
 */
public class PicView extends BorderView {
	private Drawable picture = null;

	public PicView(Context context) {
		this(context, null);
	}

	public PicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawable getDrawable() {
		return picture;
	}

	public void setImageDrawable(Drawable drawable) {
		// The old drawable is unhooked so it no longer invalidates this view.
		if (picture != null) {
			picture.setCallback(null);
		}
		picture = drawable;
		if (picture != null) {
			picture.setCallback(this);
		}
		requestLayout();
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == picture || super.verifyDrawable(who);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a 100x50 picture with 10px padding on each side asks for 120x70, or more if
		// super measured larger. resolveSize then obeys the spec, so an AT_MOST 80 width gives 80.
		if (picture != null && picture.getIntrinsicWidth() > 0 && picture.getIntrinsicHeight() > 0) {
			final int w = picture.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
			final int h = picture.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(resolveSize(Math.max(w, getMeasuredWidth()), widthMeasureSpec), resolveSize(Math.max(h, getMeasuredHeight()), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (picture == null) {
			return;
		}
		final Rect box = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		final int iw = picture.getIntrinsicWidth();
		final int ih = picture.getIntrinsicHeight();
		// A drawable without an intrinsic size, such as a ColorDrawable, is stretched to fill the
		// whole padded box, and so is any picture under FIT_XY.
		if (iw <= 0 || ih <= 0 || scaleType == ImageView.ScaleType.FIT_XY) {
			picture.setBounds(box);
			picture.draw(canvas);
			return;
		}
		float scale;
		switch (scaleType) {
			case CENTER:
				scale = 1f;
				break;
			case CENTER_CROP:
				// Example: a 200x100 box and a 100x100 picture give scale 2. The result is a
				// 200x200 picture at top -50, which the clip cuts.
				scale = Math.max(box.width() / (float) iw, box.height() / (float) ih);
				break;
			case CENTER_INSIDE:
				// Never enlarges: a picture smaller than the box stays at scale 1.
				scale = Math.min(1f, Math.min(box.width() / (float) iw, box.height() / (float) ih));
				break;
			default:
				// Any other scale type is fitted whole inside the box and centred.
				scale = Math.min(box.width() / (float) iw, box.height() / (float) ih);
				break;
		}
		final int w = Math.round(iw * scale);
		final int h = Math.round(ih * scale);
		// Centring offsets go negative when the scaled picture is larger than the box.
		final int left = box.left + (box.width() - w) / 2;
		final int top = box.top + (box.height() - h) / 2;
		// The clip keeps CENTER and CENTER_CROP pictures out of the padding. Save and restore stop
		// the clip from affecting later drawing.
		canvas.save();
		canvas.clipRect(box);
		picture.setBounds(left, top, left + w, top + h);
		picture.draw(canvas);
		canvas.restore();
	}
}
