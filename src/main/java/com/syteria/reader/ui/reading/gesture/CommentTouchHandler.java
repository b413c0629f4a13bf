/*
 * Opens a tapped comment on a reading page by reporting the tap to a CommentTapListener. onTouch
 * passes each event to a DragHandler, and only for a CommentTapListener on a ready reading host.
 * On a tap, handleCommentTap finds the page view under the touch and checks its comments in array
 * order; the first match wins and marks the event consumed. A highlight comment with note text
 * matches when the tap falls in a small handle box next to its last selection rectangle, which is
 * reported as a screen rect. Any highlight comment also matches when the tap is within 20 pixels
 * of one of its rectangles, which is reported as the tap point.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.book.Leaf;
import com.syteria.reader.domain.book.PageDirection;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.reading.DocPageView;
import com.syteria.reader.ui.reading.ReadingFeature;

public class CommentTouchHandler extends ReadingItem
{
	public static interface CommentTapListener extends ReadingItem.TouchListener
	{

		void onCommentPointTapped(ReadingItem readingitem, View view,
				Annotation annotation, Point point);

		void onCommentRectTapped(ReadingItem readingitem, View view,
				Annotation annotation, Rect rect);
	}

	/**
	 * Tap detector shared by every event of a gesture; onVisibilityChanged restarts it.
	 */
	private final DragHandler detector;
	private final ReadingFeature readingView;

	public CommentTouchHandler(ReadingFeature readingView)
	{
		detector = new DragHandler();
		this.readingView = readingView;
	}

	/**
	 * Uses the raw event coordinates both to find the page view and to hit-test its comments, and
	 * returns true only when a listener callback was made.
	 */
	private boolean handleCommentTap(View view,
			final ReadingItem.TouchListener touchListener,
			final MotionEvent event)
	{
		DocPageView docpageview = readingView.getPageView((int) event.getX(),
				(int) event.getY());
		if (docpageview == null)
			return false;

		Annotation aannotation[] = docpageview.getPageComments();
		if (aannotation == null || aannotation.length == 0)
			return false;
		if (!(touchListener instanceof CommentTouchHandler.CommentTapListener))
			return false;
		CommentTouchHandler.CommentTapListener commenttaplistener = (CommentTouchHandler.CommentTapListener) touchListener;
		Point point = new Point((int) event.getX(), (int) event.getY());
		int i = aannotation.length;
		// Comments are tested in array order, so where two overlap, the earlier one takes the tap.
		for (int j = 0; j < i; j++)
		{
			Annotation annotation = aannotation[j];
			if (!(annotation instanceof HighlightComment))
				continue;
			HighlightComment highlightcomment = (HighlightComment) annotation;
			Rect arect[] = getCommentRects(highlightcomment);
			// A comment with empty note text skips the handle test, but the proximity test below
			// can still match it.
			if (!TextUtils.isEmpty(highlightcomment.getNoteText())
					&& getHandleRect(point, arect, highlightcomment) != null)
			{
				commenttaplistener.onCommentRectTapped(this, docpageview,
						highlightcomment,
						readingView.mapRectFToScreen(getHandleRect(point, arect, highlightcomment)));
				return true;
			}
			if (isNearRects(point, arect, highlightcomment))
			{
				commenttaplistener.onCommentPointTapped(this, docpageview,
						highlightcomment, point);
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a selection from the annotation's start and end, both cast to Leaf, and returns the
	 * view's rectangles for that selection.
	 */
	private Rect[] getCommentRects(Annotation annotation)
	{
		Segment segment = readingView.getDocument().createSelection(
				(Leaf) annotation.getStart(), (Leaf) annotation.getEnd());
		return readingView.getSelectionRects(segment);
	}

	/**
	 * The handle box is 50 by 50 pixels around the corner of the last rectangle and depends on
	 * writing direction. For left to right with right 300 and bottom 400 it is (275, 400, 325,
	 * 450); for right to left it is centred on the left edge; otherwise it sits right of the
	 * corner, from bottom - 25 to bottom + 25.
	 */
	private RectF getHandleRect(Point point, Rect arect[], Annotation annotation)
	{
		if (!(annotation instanceof HighlightComment))
			return null;
		if (arect != null && arect.length > 0)
		{
			Rect rect = arect[-1 + arect.length];
			RectF rectf;
			if (readingView.getDocument().getWritingDirection() == PageDirection.LEFT_TO_RIGHT)
				rectf = new RectF(rect.right - 25, rect.bottom, rect.right + 25,
						rect.bottom + 50);
			else if (readingView.getDocument().getWritingDirection() == PageDirection.RIGHT_TO_LEFT)
				rectf = new RectF(rect.left - 25, rect.bottom, rect.left + 25,
						rect.bottom + 50);
			else
				rectf = new RectF(rect.right, rect.bottom - 25, rect.right + 50,
						rect.bottom + 25);
			if (rectf.contains(point.x, point.y))
				return rectf;
		}
		return null;
	}

	/**
	 * Returns true on the first rectangle that contains the point after it is grown by 20 pixels
	 * on each side, and false for a null or empty array.
	 */
	private boolean isNearRects(Point point, Rect arect[], Annotation annotation)
	{
		boolean flag;
		if (arect == null || arect.length <= 0)
			flag = false;
		else
		{
			int i = arect.length;
			flag = false;
			for (int j = 0; j < i; j++)
			{
				Rect rect = arect[j];
				// inset works in place, so the rectangles in the passed array stay grown after
				// this call.
				rect.inset(-20, -20);
				if (rect.contains(point.x, point.y))
					return true;
			}

		}
		return flag;
	}

	@Override
	protected void onTouch(View view, final MotionEvent event, boolean flag,
			final ReadingItem.TouchListener touchListener)
	{
		// Any other listener type turns detection off for this item, and no tap is handled.
		if (!(touchListener instanceof CommentTouchHandler.CommentTapListener))
		{
			setDetecting(false);
			return;
		}

		if (!readingView.getReadingHost().isReady())
			return;
		
		detector.detect(view, event, flag,
				new DragHandler.DragListener() {
					@Override
					public void onTap(ReadingItem readingitem, View view1,
							PointF pointf) {
						// Hit-tests with the MotionEvent captured by onTouch, not with the tap
						// point given here.
						boolean flag1 = handleCommentTap(view1,
								touchListener, event);
						setConsumed(flag1);
					}

					@Override
					public void onTouchDown(View view1, PointF pointf) {
					}

					@Override
					public void onTouchUp(View view1, PointF pointf) {
					}

					@Override
					public void onTouchCancel(View view1, PointF pointf) {
					}
				});
	}

	@Override
	protected void onVisibilityChanged(View view, boolean flag)
	{
		detector.restart(view, flag);
	}
}
