package com.syteria.reader.ui.general;

import android.content.res.Resources;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.async.ThreadUtils;

/**
 * A frame page of the reader: it shows popups (the overlays of its {@link OverlayStack}) above
 * its content and turns the page life cycle into the frame's hooks: onActivated on start,
 * onWindowFocusChanged when the activity is hidden or shown, onBackRequested when no child took a
 * back press, dismissPage when a child asks to go back, onDetach on destroy.
 */
public class ReaderBaseFrame extends OverlayStack {

	public ReaderBaseFrame(ComponentHost host) {
		super(host);
	}

	public final Resources getResources() {
		return getContext2().getResources();
	}

	// ---- popups

	public final int getPopupCount() {
		return getOverlayCount();
	}

	/**
	 * Closes the popups and then runs the action; returns false, running nothing, when there is no
	 * popup.
	 */
	public final boolean runAfterPopupsClosed(final Runnable action) {
		if (getPopupCount() < 1) {
			return false;
		}
		clearOverlays();
		ThreadUtils.runLater(action);
		return true;
	}

	/** Closes every popup; false when there was none. */
	public final boolean dispatchBackPressed() {
		if (getPopupCount() < 1) {
			return false;
		}
		clearOverlays();
		return true;
	}

	/** Closes the top popup; returns how many were closed. */
	public final int dispatchUp() {
		return popOverlay() ? 1 : 0;
	}

	// ---- hooks

	protected void onActivated(boolean firstTime) {
	}

	protected boolean onBackRequested() {
		return false;
	}

	protected boolean dismissPage(PageNode page) {
		detachFromStack(page);
		return removeChild(page);
	}

	protected void onDetach() {
	}

	protected void onWindowFocusChanged(boolean hasFocus) {
	}

	public void pageIndexChanged(int pageIndex) {
	}

	public boolean handleLongPress(PageNode page) {
		return false;
	}

	@Override
	protected void onStart(boolean firstStart) {
		super.onStart(firstStart);
		onActivated(firstStart);
	}

	@Override
	protected void onVisibilityChanged(boolean hidden) {
		super.onVisibilityChanged(hidden);
		onWindowFocusChanged(!hidden);
	}

	@Override
	protected void onDestroy() {
		onDetach();
		super.onDestroy();
	}

	/** With popups shown back closes the top one; else the frame's own back runs. */
	@Override
	protected boolean handleFallbackBack() {
		if (getPopupCount() > 0) {
			return super.handleFallbackBack();
		}
		return onBackRequested();
	}

	@Override
	protected boolean canGoBackFrom(PageNode page) {
		return super.canGoBackFrom(page) || dismissPage(page);
	}
}
