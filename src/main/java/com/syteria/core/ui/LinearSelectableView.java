/*
 * Keeps one selected child. A click on any child, or selectChild, moves the selected state there
 * and tells the plain listener at once. The delayed listener is told from a posted runnable, and
 * only if the selection has not moved on by then.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout in which one child at a time is selected, by a click on it or by selectChild.
 * The plain listener hears a change at once; the delayed one after the selection has moved (200 ms
 * when animated, else on the next message).
 */
public class LinearSelectableView extends LinearLayout {
	public interface OnSelectionChangeListener {
		void onSelectionChanged(LinearSelectableView view, View oldSelectedView, View newSelectedView, boolean fromClick);
	}

	private OnSelectionChangeListener selectionListener = null;
	private OnSelectionChangeListener delayedSelectionListener = null;
	private boolean selectAnimateEnabled = true;
	private View selectedView = null;

	public LinearSelectableView(Context context) {
		this(context, null);
	}

	public LinearSelectableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectAnimateEnable(boolean enabled) {
		selectAnimateEnabled = enabled;
	}

	public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
		selectionListener = listener;
	}

	public void setOnDelayedSelectionChangeListener(OnSelectionChangeListener listener) {
		delayedSelectionListener = listener;
	}

	public View getSelectedView() {
		return selectedView;
	}

	public int getSelectedIndex() {
		// Returns -1 when nothing is selected.
		return selectedView == null ? -1 : indexOfChild(selectedView);
	}

	public void selectChild(int index) {
		// An out-of-range index is ignored; a change made here reports fromClick as false.
		if (index >= 0 && index < getChildCount()) {
			selectView(getChildAt(index), false);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Replaces any click listener the child already had.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectView(v, true);
			}
		});
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		if (child == selectedView) {
			// Clearing here calls no listener; a pending delayed call for this child is then
			// skipped because the child is no longer selected.
			selectedView = null;
		}
	}

	protected void selectView(final View view, final boolean fromClick) {
		// Selecting the selected view again changes nothing and notifies no one.
		if (view == selectedView) {
			return;
		}
		final View oldView = selectedView;
		if (oldView != null) {
			oldView.setSelected(false);
		}
		view.setSelected(true);
		selectedView = view;
		invalidate();
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(this, oldView, view, fromClick);
		}
		if (delayedSelectionListener != null) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// If A and then B are selected within 200 ms, only B's delayed call runs, with
					// A as its old view.
					if (selectedView == view) {
						delayedSelectionListener.onSelectionChanged(LinearSelectableView.this, oldView, view, fromClick);
					}
				}
			}, selectAnimateEnabled ? 200 : 0);
		}
	}
}
