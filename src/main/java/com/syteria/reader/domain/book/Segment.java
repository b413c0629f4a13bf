/*
 * A Box that can be intersected with or joined to another Segment.
 */
package com.syteria.reader.domain.book;

public abstract class Segment extends Box{
	public abstract Segment intersect(Segment seg);
	public abstract Segment union(Segment seg);
}
