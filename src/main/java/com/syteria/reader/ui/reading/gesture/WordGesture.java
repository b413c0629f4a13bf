/*
 * Reports the active cell of a gallery text run under a tap to a WordListener. Once the reading
 * host is ready, a DragHandler detects taps. The tap becomes an anchor, the anchor gives the
 * GalleryData and its block rect, and the active cell's rect is shifted by the block's top-left
 * corner into page coordinates. The listener gets the gallery, rect, cell kind and cell index only
 * when the kind is non-zero and the shifted rect holds the tap; only then does the gesture
 * complete.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.ui.reading.ReadingFeature;

public class WordGesture extends ReadingItem {
	public interface WordListener extends TouchListener {
		void onWordSelected(GalleryData gallery, Rect bounds, int id, int index);
	}

	private final DragHandler tapDetector = new DragHandler();
	private final ReadingFeature readerView;

	public WordGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		tapDetector.attach(view, visible);
	}

	@Override
	protected void onTouch(final View view, final MotionEvent event, final boolean consumed, final TouchListener listener) {
		if (!(listener instanceof WordListener)) {
			setHandled(false);
			return;
		}

		final WordListener wordListener = (WordListener)listener;

		if (!readerView.getReadingHost().isReady()) return;
		
		tapDetector.track(view, event, consumed, new DragHandler.DragListener() {
			@Override
			public void onTap(ReadingItem source, View view, PointF start) {
				Point point = new Point(Math.round(start.x), Math.round(start.y));
				int anchor = readerView.getPageDrawable().getAnchorAt(point);
				// A negative anchor means no run lies under the tap, and nothing is reported.
				if (anchor >= 0) {
					GalleryData gallery = readerView.getPageDrawable().getTextRun(anchor);
					Rect clip = readerView.getPageDrawable().getBlockRect(anchor);

					// Only the active cell is tested, so taps on other cells of the same run
					// report nothing.
					int last = gallery.getActiveCell();
					Rect bounds = gallery.getCellRect(last);
					// Cell rects are relative to the block: a cell at (10, 5, 60, 25) in a block
					// at (100, 400) becomes (110, 405, 160, 425).
					Rect wordBounds = new Rect((int)(bounds.left + clip.left), (int)(bounds.top + clip.top), (int)(bounds.right + clip.left), (int)(bounds.bottom + clip.top));
					int imageId = gallery.getCellKind(last);
					// The containment test truncates the raw tap point, while the anchor lookup
					// used the rounded point.
					if (imageId != 0 && wordBounds.contains((int)start.x, (int)start.y)) {
						wordListener.onWordSelected(gallery, wordBounds, imageId, last);
						setCompleted(true);
					}
				}
			}
			
			@Override
			public void onStart(View view, PointF point) {
			}

			@Override
			public void onEnd(View view, PointF point) {
			}

			@Override
			public void onCancel(View view, PointF point) {
			}
		});
	}

}
