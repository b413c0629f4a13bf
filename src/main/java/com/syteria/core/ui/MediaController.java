package com.syteria.core.ui;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a view's touch events to a list of gesture items in order. Every item is reset when a
 * finger goes down; the first item that captures the sequence keeps it, and the others get one
 * cancel event and drop out until the next sequence.
 */
public class MediaController {
	private final List<ReadingItem> items = new ArrayList<ReadingItem>();
	private ReadingItem.TouchListener listener = null;
	private ReadingItem captor = null;
	private boolean enabled = true;

	public void addHandler(ReadingItem item) {
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	public void addGesture(ReadingItem item) {
		addHandler(item);
	}

	public void removeHandler(ReadingItem item) {
		items.remove(item);
	}

	/** Replaces all items with this one. */
	public void setGestureHandler(ReadingItem item) {
		items.clear();
		addHandler(item);
	}

	public List<ReadingItem> getHandlers() {
		return items;
	}

	public void setListener(ReadingItem.TouchListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Makes the view's own touches go through this controller. */
	public void setTarget(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return MediaController.this.onTouch(v, event);
			}
		});
	}

	public void setTargetView(View view) {
		setTarget(view);
	}

	/** Whether an item has taken the current sequence. */
	public boolean isCaptured() {
		return captor != null;
	}

	/** Returns whether an item still follows or holds the sequence. */
	public boolean onTouch(View view, MotionEvent event) {
		if (!enabled) {
			return false;
		}
		List<ReadingItem> current = new ArrayList<ReadingItem>(items);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			captor = null;
			for (ReadingItem item : current) {
				item.reset(view, item.isEnabled());
			}
		}
		if (captor != null) {
			captor.touch(view, event, false, listener);
			return true;
		}
		for (ReadingItem item : current) {
			item.touch(view, event, false, listener);
			if (item.isEnabled() && item.isCapturing()) {
				captor = item;
				cancelOthers(view, event, current);
				return true;
			}
		}
		for (ReadingItem item : current) {
			if (item.isEnabled() && item.isDetecting()) {
				return true;
			}
		}
		return false;
	}

	private void cancelOthers(View view, MotionEvent event, List<ReadingItem> current) {
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		for (ReadingItem item : current) {
			if (item != captor) {
				item.touch(view, cancel, true, listener);
				item.setDetecting(false);
			}
		}
		cancel.recycle();
	}

	/** Ends the current sequence for every item. */
	public void cancelTouch(View view) {
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		captor = null;
		for (ReadingItem item : new ArrayList<ReadingItem>(items)) {
			item.touch(view, cancel, true, listener);
			item.setDetecting(false);
		}
		cancel.recycle();
	}
}
