package com.syteria.reader.domain.epub;

/**
 * A range waiting to be located by the typesetter, with the target that receives its place.
 */
public class Request {
	public final PositionRange range;
	public final PageTarget target = new PageTarget();
	public final PageTargetListener listener;

	public Request(PositionRange range, PageTargetListener listener) {
		this.range = range;
		this.listener = listener;
	}
}
