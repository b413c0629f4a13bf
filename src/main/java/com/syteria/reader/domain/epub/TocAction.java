package com.syteria.reader.domain.epub;

/**
 * Picture whose recycle also flushes its target layout task; target must be set before recycle.
 */
class TocAction extends Picture {
	
	@Override
	public void recycle() {
		super.recycle();
		target.flush();
	}

	public LayoutTask target = null;
}
