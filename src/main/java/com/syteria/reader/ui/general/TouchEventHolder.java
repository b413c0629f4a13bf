/*
 * Holds a view and a MotionEvent together and maps pointer positions between that view's
 * coordinate spaces through DensityUtil. copyFrom takes a private copy of the event and owns it.
 * reset recycles only owned events, so an event passed to the constructor remains the caller's.
 * The pointer getters require a held event.
 */
package com.syteria.reader.ui.general;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.DensityUtil;

public class TouchEventHolder
{
	private View view = null;
	private MotionEvent event = null;
	/**
	 * True only when this holder created the event by copying it, and therefore must recycle it.
	 */
	private boolean ownsEvent = false;

	public TouchEventHolder()
	{
	}

	public TouchEventHolder(View view, MotionEvent event)
	{
		this.view = view;
		this.event = event;
	}

	public void copyFrom(TouchEventHolder data)
	{
		// Releasing first keeps a previously owned event from being dropped without recycling.
		reset();

		if (data != null)
		{
			this.view = data.view;
			if (data.event != null)
			{
				this.event = MotionEvent.obtain(data.event);
				this.ownsEvent = true;
			}
		}
	}

	public void reset()
	{
		if (event != null && ownsEvent)
			event.recycle();

		view = null;
		event = null;
		ownsEvent = false;
	}

	public boolean isEmpty()
	{
		// Emptiness is judged by the view alone; a holder can have a view but no event.
		return view == null;
	}

	public View getView()
	{
		return view;
	}

	public int getActionMasked()
	{
		return event.getActionMasked();
	}

	public int getPointerCount()
	{
		return event.getPointerCount();
	}

	public int getPointerId(int pointerIndex)
	{
		return event.getPointerId(pointerIndex);
	}

	public int findPointerIndex(int pointerId)
	{
		return event.findPointerIndex(pointerId);
	}

	public float getViewX(int pointerId)
	{
		// The PointF is borrowed from a shared pool and returned to it before the x value is
		// handed back.
		PointF localPoint = DensityUtil.pointPool.obtain();
		float viewX = getLocalPoint(pointerId, localPoint).x;
		DensityUtil.pointPool.recycle(localPoint);

		return viewX;
	}

	public float getViewY(int pointerId)
	{
		PointF localPoint = DensityUtil.pointPool.obtain();
		float viewY = getLocalPoint(pointerId, localPoint).y;
		DensityUtil.pointPool.recycle(localPoint);

		return viewY;
	}

	public PointF getLocalPoint(int pointerId, PointF result)
	{
		int pointerIndex = event.findPointerIndex(pointerId);
		// The view's scroll offsets are added to the event coordinates before
		// DensityUtil.toLocalPoint maps them.
		result.set(event.getX(pointerIndex) + view.getScrollX(), event.getY(pointerIndex) + view.getScrollY());
		DensityUtil.toLocalPoint(result, view);
		return result;
	}

	public PointF convertToContent(PointF result)
	{
		DensityUtil.toContentPoint(result, view);
		// Subtracts the view scroll, the opposite of the offset that getLocalPoint adds.
		result.offset(-view.getScrollX(), -view.getScrollY());
		return result;
	}

	public PointF convertToWindow(PointF result)
	{
		DensityUtil.toWindowPoint(result, view);
		return result;
	}
}
