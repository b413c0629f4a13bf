/*
 * A floating bubble holding a scrolling list of rows, each with a title and an optional icon.
 * addDropItem appends rows, and each row captures its index when created. A click marks that row
 * active and then reports its title and index to the listener. The active row is kept in
 * activedItem and shown through the selected state when highlighting is on. Show and hide
 * animations scale between 80% and full size while fading, pivoting on the anchor's x, and draw
 * clips to the bubble view.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.LinearScrollView;
import com.syteria.reader.ui.general.BubbleFloatingView;
import com.syteria.reader.ui.general.UiUtils;

public class DropDownListView extends BubbleFloatingView {

	public interface OnDropItemClickListener {
		public void onItemClick(View view, String title, int index);
	}

	/**
	 * -1 means no row is active, and getActivedDropItemText then returns an empty string.
	 */
	private int activedItem = -1;
	private boolean highlightActived = true;
	private LinearScrollView contentView;
	private OnDropItemClickListener onItemClickListener;

	public DropDownListView(Context context) {
		super(context);
		setWillNotDraw(false);
		// Build the widget
		contentView = new LinearScrollView(context);
		contentView.setOrientation(1);
		contentView.setThumbEnabled(false);
		contentView.setBackgroundResource(R.drawable.general__drop_list_view__bg);
		addBubbleContent(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Set the actived drop item. */
	public void setActivedDropItem(int index) {
		// Repeating the current index or passing one outside the rows changes nothing. With
		// highlighting off every row is deselected, but the index is still recorded.
		if (activedItem != index) {
			int count = contentView.getChildCount();
			if (index >= 0 && index < count) {
				for (int i = 0; i < count; i++) {
					contentView.getChildAt(i).setSelected(i == index && highlightActived);
				}
				activedItem = index;
			}
		}
	}

	/** Set the highlight enable state when actived an item. Default is true. */
	public void setHighlightActivedItem(boolean highlight) {
		highlightActived = highlight;
	}

	/** Set the on item click listener. */
	public void setOnItemClickListener(OnDropItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/** Scroll the content view to top. */
	public void scrollToTop() {
		contentView.scrollContentTo(0, 0);
	}

	/** Add a drop item. */
	public View addDropItem(String title, Drawable icon) {
		// The current child count serves as the new row's index and its insert position. Only the
		// first row, index 0, hides its divider line.
		View view = createItemView(title, icon, contentView.getChildCount());
		bindItemClick(view, title, contentView.getChildCount());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView.addView(view, contentView.getChildCount(), params);
		return view;
	}

	/** Get the drop item count. */
	public int getDropItemCount() {
		return contentView.getChildCount();
	}

	/** Get the actived drop item text. */
	public String getActivedDropItemText() {
		if (activedItem < 0)
			return "";
		// Rows without the item layout's text view yield an empty string.
		View container = contentView.getChildAt(activedItem);
		TextView textView = (TextView) container.findViewById(R.id.general__drop_list_item_view__text);
		if (textView == null)
			return "";
		return textView.getText().toString();
	}

	/**
	 * Set the background resource of content view.
	 * 
	 * @param resId
	 *            Drawable resource id.
	 */
	public void setContentViewBackground(int resId) {
		contentView.setBackgroundResource(resId);
	}

	@Override
	protected AnimationSet createShowAnimation(int anchorX, boolean expanded) {
		if (expanded) {
			// pivotX is the anchor's offset as a fraction of the width. Example: anchor 150, left
			// 50 and width 400 give (150 - 50) / 400 = 0.25. When expanded the vertical pivot is
			// the bottom edge (1f), otherwise the top (0f).
			float pivotX = (float) (anchorX - getLeft()) / (float) getWidth();
			AnimationSet aniSet = new AnimationSet(true);
			ScaleAnimation scaleAni = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, pivotX,
					Animation.RELATIVE_TO_SELF, 1f);
			AlphaAnimation alphaAni = new AlphaAnimation(0, 1);
			aniSet.addAnimation(scaleAni);
			aniSet.addAnimation(alphaAni);
			aniSet.setInterpolator(new DecelerateInterpolator());
			return aniSet;
		} else {
			float pivotX = (float) (anchorX - getLeft()) / (float) getWidth();
			AnimationSet aniSet = new AnimationSet(true);
			ScaleAnimation scaleAni = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, pivotX,
					Animation.RELATIVE_TO_SELF, 0f);
			AlphaAnimation alphaAni = new AlphaAnimation(0, 1);
			aniSet.addAnimation(scaleAni);
			aniSet.addAnimation(alphaAni);
			aniSet.setInterpolator(new DecelerateInterpolator());
			return aniSet;
		}
	}

	@Override
	protected AnimationSet createHideAnimation(int anchorX, boolean expanded) {
		// Reverse of the show animation: it scales from full size to 80% and fades out, with the
		// same pivot choice.
		if (expanded) {
			float pivotX = (float) (anchorX - getLeft()) / (float) getWidth();
			AnimationSet aniSet = new AnimationSet(true);
			ScaleAnimation scaleAni = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, pivotX,
					Animation.RELATIVE_TO_SELF, 1f);
			AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
			aniSet.addAnimation(scaleAni);
			aniSet.addAnimation(alphaAni);
			aniSet.setInterpolator(new DecelerateInterpolator());
			return aniSet;
		} else {
			float pivotX = (float) (anchorX - getLeft()) / (float) getWidth();
			AnimationSet aniSet = new AnimationSet(true);
			ScaleAnimation scaleAni = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, pivotX,
					Animation.RELATIVE_TO_SELF, 0f);
			AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
			aniSet.addAnimation(scaleAni);
			aniSet.addAnimation(alphaAni);
			aniSet.setInterpolator(new DecelerateInterpolator());
			return aniSet;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Clip drawing to the bounds of the bubble view.
		Rect rect = UiUtils.rectPool.acquire();
		View bubbleView = getBubbleView();
		rect.set(bubbleView.getLeft(), bubbleView.getTop(), bubbleView.getRight(), bubbleView.getBottom());
		canvas.clipRect(rect);
		UiUtils.rectPool.release(rect);
		super.draw(canvas);
	}

	protected View createItemView(String title, Drawable icon, int index) {
		// A null icon hides the image view, and index 0 hides the divider line.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.general__drop_list_item_view, null);
		View line = view.findViewById(R.id.general__drop_list_item_view__line);
		ImageView imageView = (ImageView) view.findViewById(R.id.general__drop_list_item_view__icon);
		TextView textView = (TextView) view.findViewById(R.id.general__drop_list_item_view__text);
		textView.setText(title);
		imageView.setBackgroundDrawable(icon);
		imageView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		line.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
		return view;
	}

	protected ViewGroup getContentView() {
		return contentView;
	}

	private void bindItemClick(View view, final String title, final int index) {
		// Title and index are fixed at binding. The row becomes active before the listener runs,
		// so the listener already sees the new active text.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActivedDropItem(index);
				if (onItemClickListener != null)
					onItemClickListener.onItemClick(v, title, index);
			}
		});
	}

}
