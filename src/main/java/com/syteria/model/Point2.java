/*
 * Mutable integer point that compares equal when both coordinates match. Its hash uses only x, so
 * points sharing an x share a hash code; toString gives "x,y".
 */
package com.syteria.model;

public class Point2 {
	public Point2(){}
	
	public Point2(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	
	public int x;
	public int y;
	
	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;

	    if (object != null && object instanceof Point2)
	    {
	        sameSame = ((Point2)object).x == this.x && ((Point2)object).y == this.y;
	    }

	    return sameSame;
	}
	
	@Override
	public int hashCode() {
		return this.x;
	}
	
	@Override
	public String toString() {
    	return Integer.toString(x) + "," + Integer.toString(y);
    }
}
