package com.syteria.reader.ui.reading;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.ReadingItem;
import com.syteria.core.ui.TapHandler;
import com.syteria.reader.domain.book.Segment;

/**
 * Text selection on the pages: a long press selects the word under the finger, dragging extends
 * the selection, and on release the selection bar offers search, copy, highlight and note. A tap
 * elsewhere drops the selection.
 */
class TextSelectionMenu extends PageNode implements VideoViewCallbacks.Listener {
	private final ReadingFeature feature;
	private final ReadingView readingView;
	private final TextSelectionListener listener;
	private final TextSelectionView selectionView;
	private final SelectionGesture gesture = new SelectionGesture();

	public TextSelectionMenu(ComponentHost host, ReadingFeature feature, ReadingView readingView, TextSelectionListener listener) {
		super(host);
		this.feature = feature;
		this.readingView = readingView;
		this.listener = listener;
		selectionView = new TextSelectionView(getContext2(), this);
		selectionView.setVisibility(View.GONE);
		readingView.addView(selectionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/** The long-press gesture that starts a selection; the reading controller adds it to its gestures. */
	public ReadingItem getGesture() {
		return gesture;
	}

	public boolean hasSelection() {
		return feature.hasSelection();
	}

	/** Drops the selection and hides the bar. */
	public void clearSelection() {
		feature.setSelection(null);
		selectionView.hide();
		selectionView.setVisibility(View.GONE);
	}

	private String selectedText() {
		Segment selection = feature.getSelection();
		if (selection == null) {
			return "";
		}
		String text = feature.getDocument().getText(selection);
		return text == null ? "" : text;
	}

	private void showBar() {
		Segment selection = feature.getSelection();
		if (selection == null) {
			clearSelection();
			return;
		}
		selectionView.setVisibility(View.VISIBLE);
		// false: the full bar (search, copy, highlight, note); true leaves search and copy only.
		selectionView.setSelecting(false);
		selectionView.showSelection(feature.getSelectionRects(selection));
	}

	/* the selection bar's buttons, under TextSelectionView's names */

	/** Search. */
	@Override
	public void onOrientationChange() {
		String text = selectedText();
		clearSelection();
		listener.lookUp(text);
	}

	/** Copy. */
	@Override
	public void onShowControls() {
		String text = selectedText();
		clearSelection();
		listener.copyText(text);
	}

	/** Highlight (excerpt). */
	@Override
	public void onPause() {
		Segment selection = feature.getSelection();
		String text = selectedText();
		clearSelection();
		if (selection != null) {
			listener.createHighlight(selection, text, "");
		}
	}

	/** Note. */
	@Override
	public void onResume() {
		Segment selection = feature.getSelection();
		String text = selectedText();
		clearSelection();
		if (selection != null) {
			listener.addNote(selection, text, "");
		}
	}

	private class SelectionGesture extends ReadingItem {
		private final TapHandler pressDetector = new TapHandler();
		private final PointF start = new PointF();
		private boolean selecting = false;

		@Override
		protected void onReset(View view, boolean restart) {
			pressDetector.reset(view, restart);
			selecting = false;
		}

		@Override
		protected void onTouch(final View view, MotionEvent event, boolean consumed, TouchListener touchListener) {
			if (selecting) {
				PointF point = new PointF(event.getX(), event.getY());
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_MOVE: {
						Segment segment = feature.getSelectionInRect((int) start.x, (int) start.y, (int) point.x, (int) point.y);
						if (segment != null) {
							feature.setSelection(segment);
						}
						selectionView.showMagnifier(readingView, new Point((int) point.x, (int) point.y), new Point((int) start.x, (int) start.y));
						listener.onPointDrag(view, point);
						break;
					}
					case MotionEvent.ACTION_UP:
						selecting = false;
						listener.onPointRelease(view, point);
						showBar();
						setDetecting(false);
						break;
					case MotionEvent.ACTION_CANCEL:
						selecting = false;
						clearSelection();
						setDetecting(false);
						break;
					default:
						break;
				}
				return;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN && feature.hasSelection()) {
				// A touch anywhere while a selection is shown drops it and ends here.
				clearSelection();
				setCapturing(true);
				return;
			}
			pressDetector.touch(view, event, consumed, new TapHandler.TapListener() {
				@Override
				public void onLongPress(View target, PointF point) {
					Segment word = feature.getSelectionAt((int) point.x, (int) point.y);
					// No text under the point: no page, or an empty pair (isInside).
					if (word == null || word.isInside()) {
						return;
					}
					feature.applySelection(word);
					start.set(point);
					selecting = true;
					setCapturing(true);
					selectionView.setVisibility(View.VISIBLE);
					listener.onPointTap(target, point);
				}
			});
		}
	}
}
