/*
 * Lays out a horizontal row of equal-width tabs with one selected and draws the selection
 * indicator on top of the children. The constructor turns the base class's selection callback,
 * which is given views, into child indices for the SelectionChangeListener. addTab selects the
 * first tab as soon as it is added. The divider's vertical padding is worked out from the bar's
 * height whenever its size changes.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * A row of tabs, one selected; the indicator is drawn at the selected tab (over its whole height
 * with FILL gravity, else at its bottom) and a divider between the tabs.
 */
public class TabBarView extends LinearSelectableView {
	/**
	 * Both methods get the same indices, one right after the other, once the base class has
	 * reported the change.
	 */
	public interface SelectionChangeListener {
		void onSelectionChanging(int oldIndex, int newIndex, boolean byUser);

		void onSelectionChanged(int oldIndex, int newIndex, boolean byUser);
	}

	private SelectionChangeListener selectionChangeListener = null;
	private Drawable indicatorDrawable = null;
	private int indicatorGravity = Gravity.BOTTOM;
	private ImageView.ScaleType dividerScaleType = ImageView.ScaleType.FIT_XY;

	public TabBarView(Context context) {
		this(context, null);
	}

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		setSelectAnimateEnable(false);
		setOnSelectionChangeListener(new OnSelectionChangeListener() {
			@Override
			public void onSelectionChanged(LinearSelectableView view, View oldView, View newView, boolean fromClick) {
				if (selectionChangeListener != null) {
					// -1 means there was no selection before.
					final int oldIndex = oldView == null ? -1 : indexOfChild(oldView);
					// newView is looked up by index again for each call; both calls receive the
					// same pair of indices.
					selectionChangeListener.onSelectionChanging(oldIndex, indexOfChild(newView), fromClick);
					selectionChangeListener.onSelectionChanged(oldIndex, indexOfChild(newView), fromClick);
				}
			}
		});
	}

	public void setSelectionChangeListener(SelectionChangeListener listener) {
		selectionChangeListener = listener;
	}

	/** Adds a tab inflated from a layout, sharing the width with the others; the first is selected. */
	public View addTab(int layoutId) {
		// The tab is inflated with attachToRoot set to false, so it is not added here; the next
		// line adds it with weighted layout params that replace whatever the layout gave it.
		final View tab = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		// A width of 0 with weight 1 splits the row equally: three tabs on a 300-pixel bar get 100
		// pixels each.
		addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		// A negative index means nothing is selected yet, which is true only for the first tab
		// added.
		if (getSelectedIndex() < 0) {
			selectChild(0);
		}
		return tab;
	}

	public int getTabCount() {
		return getChildCount();
	}

	public View getTabView(int index) {
		return getChildAt(index);
	}

	public int getSelectedTabIndex() {
		return getSelectedIndex();
	}

	public void selectTab(int index) {
		selectChild(index);
	}

	public void setMiddleDividerDrawable(Drawable divider) {
		setDividerDrawable(divider);
		// Dividers are drawn only between tabs, and are switched off entirely when the divider is
		// null.
		setShowDividers(divider == null ? SHOW_DIVIDER_NONE : SHOW_DIVIDER_MIDDLE);
	}

	/** CENTER keeps a divider at its own height in the middle of the bar; other types stretch it. */
	public void setDividerScaleType(ImageView.ScaleType scaleType) {
		dividerScaleType = scaleType;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		final Drawable divider = getDividerDrawable();
		final int dividerHeight = divider == null ? -1 : divider.getIntrinsicHeight();
		// With CENTER and a bar 48 pixels high, a divider 20 pixels high gets a padding of 14 at
		// top and bottom, so it keeps its own height in the middle. Any other type, or a divider
		// with no intrinsic height, gets 0 padding and stretches to the full height. The padding
		// is recomputed only when the size changes.
		setDividerPadding(dividerScaleType == ImageView.ScaleType.CENTER && dividerHeight > 0 ? Math.max(0, (h - dividerHeight) / 2) : 0);
	}

	public void setIndicatorGravity(int gravity) {
		indicatorGravity = gravity;
		invalidate();
	}

	public void setIndicatorDrawable(Drawable drawable) {
		indicatorDrawable = drawable;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children are drawn first so the indicator ends up on top of them.
		super.dispatchDraw(canvas);
		final View selected = getSelectedView();
		if (indicatorDrawable == null || selected == null) {
			return;
		}
		final Rect bounds = new Rect(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
		if (indicatorGravity != Gravity.FILL) {
			// Any gravity except FILL, TOP included, gives a strip along the bottom as tall as the
			// drawable's intrinsic height and at least 1 pixel tall, since drawables without a
			// height report -1.
			bounds.top = bounds.bottom - Math.max(1, indicatorDrawable.getIntrinsicHeight());
		}
		indicatorDrawable.setBounds(bounds);
		indicatorDrawable.draw(canvas);
	}
}
