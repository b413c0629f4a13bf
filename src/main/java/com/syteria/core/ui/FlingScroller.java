/*
 * Forwards fling, timed scroll, spring-back and position queries to one OverScroller. It adds a
 * velocity for each axis, which OverScroller gives only as a single speed. setInterpolator swaps
 * in a new scroller, so any animation in progress is stopped and must be started again on the new
 * one.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * Fling, scroll and spring-back animation of a position, on {@link OverScroller}; the interpolator
 * of timed scrolls can be changed afterwards.
 */
public class FlingScroller {
	private final Context context;
	private OverScroller scroller;

	public FlingScroller(Context context) {
		this.context = context;
		this.scroller = new OverScroller(context);
	}

	public void setInterpolator(Interpolator interpolator) {
		// The old scroller is stopped before it is replaced; its position is not carried over to
		// the new one.
		scroller.forceFinished(true);
		scroller = new OverScroller(context, interpolator);
	}

	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		scroller.startScroll(startX, startY, dx, dy, duration);
	}

	public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
		return scroller.springBack(startX, startY, minX, maxX, minY, maxY);
	}

	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}

	public void forceFinished(boolean finished) {
		scroller.forceFinished(finished);
	}

	public boolean isFinished() {
		return scroller.isFinished();
	}

	public int getCurrX() {
		return scroller.getCurrX();
	}

	public int getCurrY() {
		return scroller.getCurrY();
	}

	public int getFinalX() {
		return scroller.getFinalX();
	}

	public int getFinalY() {
		return scroller.getFinalY();
	}

	/** The current speed split along the way still to go on each axis. */
	public float getCurrVelocityX() {
		return velocityPart(scroller.getFinalX() - scroller.getCurrX());
	}

	public float getCurrVelocityY() {
		return velocityPart(scroller.getFinalY() - scroller.getCurrY());
	}

	/**
	 * The overall speed is split in proportion to the distance left on each axis. With a speed of
	 * 500 and 30 px left on x and 40 px on y, the distance is 50, which gives 300 on x and 400 on
	 * y. The sign follows the direction still to go. The result is 0 once the scroller has
	 * finished or no distance is left.
	 */
	private float velocityPart(int remaining) {
		if (scroller.isFinished()) {
			return 0f;
		}
		float dx = scroller.getFinalX() - scroller.getCurrX();
		float dy = scroller.getFinalY() - scroller.getCurrY();
		float distance = (float) Math.hypot(dx, dy);
		return distance == 0f ? 0f : scroller.getCurrVelocity() * remaining / distance;
	}
}
