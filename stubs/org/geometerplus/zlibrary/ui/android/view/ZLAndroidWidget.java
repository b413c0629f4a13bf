// Stand-in for the org.geometerplus reader engine (not available): the page widget. It draws the
// text view's page and turns taps into the reader's moves: a tap on the left or right third turns
// the page, one in the middle runs "toggle", one on a note runs "popup" with it, one on a media box
// "mediaOpen" with its region (a long press there "audioDownload"); a long press elsewhere selects
// the words there, a drag stretches the selection, and lifting the finger runs "popup".
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.MediaRegion;

public class ZLAndroidWidget extends View {
	private final GestureDetector gestures;
	private boolean selecting;

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				final MediaRegion media = app().getTextView().mediaAt(e.getX(), e.getY());
				if (media != null) {
					app().runAction("audioDownload", media);
					return;
				}
				selecting = app().getTextView().selectAt(e.getX(), e.getY());
				app().hideActivePopup();
				repaint();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (!selecting && Math.abs(vx) > Math.abs(vy)) {
					turnPage(vx < 0);
				}
				return true;
			}
		});
	}

	private FBReaderApp app() {
		return (FBReaderApp) ZLApplication.Instance();
	}

	private void onTap(float x, float y) {
		final ReaderView view = app().getTextView();
		final Bookmark note = view.noteAt(x, y);
		final MediaRegion media = view.mediaAt(x, y);
		if (view.hasSelection()) {
			view.clearSelection();
			app().hideActivePopup();
			repaint();
		} else if (note != null) {
			app().runAction("popup", note);
		} else if (media != null) {
			app().runAction("mediaOpen", media);
		} else if (x < getWidth() / 3) {
			turnPage(false);
		} else if (x > getWidth() * 2 / 3) {
			turnPage(true);
		} else {
			app().runAction("toggle");
		}
	}

	private void turnPage(boolean forward) {
		if (app().getTextView().turnPage(forward)) {
			app().hideActivePopup();
			app().storePosition();
			repaint();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestures.onTouchEvent(event);
		if (selecting && event.getAction() == MotionEvent.ACTION_MOVE) {
			app().getTextView().extendSelectionTo(event.getX(), event.getY());
			repaint();
		} else if (selecting && event.getAction() == MotionEvent.ACTION_UP) {
			selecting = false;
			app().runAction("popup");
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		app().getTextView().setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		app().getTextView().paint(canvas);
	}

	/** Lays the book out again, e.g. after the preset changed. */
	public void reset() {
		app().getTextView().reset();
	}

	public void repaint() {
		invalidate();
	}
}
