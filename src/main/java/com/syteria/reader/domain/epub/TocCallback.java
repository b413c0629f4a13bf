package com.syteria.reader.domain.epub;

/**
 * Receives open, expand and collapse events, each carried by a TocAction.
 */
interface TocCallback {
	
	public void onOpen(TocAction action);
	
	public void onExpand(TocAction action);
	
	public void onCollapse(TocAction action);
	
}
