package com.syteria.reader.ui.reading;

import android.content.Context;

import com.syteria.core.ui.ZoomView;

/**
 * The zoomable view that shows an image of a page when it is watched on its own. While locked it
 * stays zoomed in; "to be quit" marks that letting go should leave the watching.
 */
public class DocImageWatchingView extends ZoomView {
	private boolean locked = false;
	private boolean toBeQuit = false;

	public DocImageWatchingView(Context context) {
		super(context);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setToBeQuit(boolean toBeQuit) {
		this.toBeQuit = toBeQuit;
		if (toBeQuit && !locked) {
			resetZoom();
		}
	}

	/** The zoom factor at which the content fits the view. */
	public float getFitScale() {
		return getMinZoomFactor();
	}

	/** Entering and leaving the zoomed watching. */
	public void onEnter() {
	}

	public void onExit() {
	}

	@Override
	protected void onZoomEnd() {
		locked = false;
	}

	@Override
	protected void onZoomReset() {
		toBeQuit = false;
	}
}
