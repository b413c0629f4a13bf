/*
 * Detects a roughly horizontal drag that starts before the long-press timeout and reports its
 * start, moves and end to a DragListener. ACTION_DOWN records the start point, the time and a copy
 * of the event. If the timeout has already passed by the first MOVE, the touch is released;
 * otherwise dragging starts once the finger has travelled at least touch slop within -30..30
 * degrees. Each later MOVE reports the delta since the previous move, and any other action ends an
 * active drag. onVisibilityChanged resets all of this state and recycles the stored event.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.ReadingItem;

public class LongPressDragGesture extends ReadingItem{

	private DragListener listener;
	private float startX;
	private float startY;
	private boolean dragging = false;
	/**
	 * Copy made with MotionEvent.obtain; it is recycled before being replaced and on visibility
	 * change.
	 */
	private MotionEvent startEvent;
	private long startTime = 0;
	/**
	 * Zero means no move has been seen since the last down, which limits the timeout check to the
	 * first move.
	 */
	private int moveCount = 0;
	
	public LongPressDragGesture(DragListener listener){
		this.listener = listener; 
	}

	@Override
	public void onTouch(View view, MotionEvent event, boolean consumed, TouchListener touchListener) {
		switch (event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			moveCount = 0;
			setHandled(true);
			if (startEvent != null) {
				startEvent.recycle();
			}
			startEvent = MotionEvent.obtain(event); 
			startTime = System.currentTimeMillis();  //用于判断是否是LongPress;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (startEvent == null) {
				return;
			}
			// A finger held still past the timeout before its first move counts as a long press,
			// not a drag, so the touch is released.
			if (moveCount == 0 && System.currentTimeMillis() - startTime > getLongPressTimeout()) {
				setHandled(false);
				return;
			}
			moveCount++;
			if(dragging){
				float deltaX = event.getX() - startX;
				float deltaY = event.getY() - startY;
				listener.onDragMove(deltaX, deltaY);
                // The start point advances after each report, so deltas are step sizes, not
                // totals: moves to x=110 and then x=125 from a start of 100 report 10 and then 15.
                startX = event.getX();
                startY = event.getY();
			}
			else if(isDragStart(startEvent, event, view)){
				dragging = true;
				setScrolling(true);
				listener.onDragStart();
			}
			break;
			
		default:
			// Up, cancel and pointer changes all land here. onDragEnd fires only when a drag was
			// started and a down event is stored.
			if(listener != null && dragging && startEvent != null){
				listener.onDragEnd();
				dragging = false;
				setHandled(false);
			}
			break;
		}
		setHandled(event.getPointerCount() == 1);  //单指时占住事件，多指时让别的 gesture上位
	}

	@Override
	public void onVisibilityChanged(View view, boolean visible) {
		startX = 0;
		startY = 0;
		dragging = false;
		if (startEvent != null) {
			startEvent.recycle();
		}
		startEvent = null;
		startTime = 0;
		moveCount = 0;
	}

	/**
	 * Compares squared distances to avoid a square root: with a slop of 8, a move of (6, 6) gives
	 * 72 >= 64 and passes. The angle test uses the vector from the current point back to the start
	 * point, so its direction is the reverse of the finger's motion.
	 */
	private boolean isDragStart(MotionEvent start, MotionEvent drag, View v ){
		if(start == null || drag == null)
			return false;
		
		PointF pf = new PointF(drag.getX(0), drag.getY(0));
		PointF df = new PointF(start.getX(0) - pf.x ,start.getY(0) - pf.y);
		
		if(!(Double.compare(Math.pow(df.x, 2) + Math.pow(df.y, 2), 
						Math.pow(getTouchSlop(v), 2)) >= 0))
			return false;
		
		if(!isWithinAngle(new PointF(0.0f, 0.0f), df , -30.0 , 30.0))  //between -30~30
			return false;
		return true;
	}
	
	public static interface DragListener{
		void onDragStart();
		void onDragMove(float dx, float dy);
		void onDragEnd();
	}
	
}
