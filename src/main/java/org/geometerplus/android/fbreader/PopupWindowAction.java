/*
 * Base for popups that live as views inside the reader activity's layout. Subclasses build their
 * view in createPopup, and show builds it on demand from the activity and layout set by setViews
 * before displaying it. The static helpers let the activity tear down or re-show these popups and
 * the navigation panel. savePosition and applyPosition keep one reading position to come back to.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;

abstract class PopupWindowAction extends ZLApplication.PopupPanel {
	PopupWindowAction(FBReaderApp fbreader) {
		super(fbreader);
	}

	/**
	 * Belongs to the activity it was inflated in; null means createPopup must run before anything
	 * is shown.
	 */
	protected volatile SimplePopupWindow popup;
	protected volatile FBReader reader;
	protected volatile RelativeLayout layout;

	protected final FBReaderApp getApplication() {
		return (FBReaderApp) app;
	}

	@Override
	protected void show() {
		if (reader != null) {
			createPopup(reader, layout);
		}
		if (popup != null) {
			popup.show();
		}
	}

	@Override
	protected void hide() {
		if (popup != null) {
			popup.hide();
		}
	}

	public abstract void createPopup(FBReader fbReader,
			RelativeLayout layout);

	/**
	 * Detaches the popup only if it belongs to the given activity, and nulls it so the next show
	 * inflates it again.
	 */
	private final void hidePopup(Activity activity) {
		if ((popup != null) && (activity == popup.getContext())) {
			ViewGroup parent = (ViewGroup) popup
					.getParent();
			popup.hide();
			parent.removeView(popup);
			popup = null;
		}
	}

	/**
	 * Panels of any other kind are left as they are.
	 */
	public static void hideAllPopups(ZLApplication manager, Activity activity) {
		for (ZLApplication.PopupPanel o : manager.popupPanels()) {
			if (o instanceof PopupWindowAction) {
				((PopupWindowAction) o).hidePopup(activity);
			} else if (o instanceof NavigationPopupAction) {
				((NavigationPopupAction) o).removePanel(activity);
			}
		}
	}

	/**
	 * Re-shows the active panel only when it is one of these two kinds.
	 */
	public static void showCurrentPopup(ZLApplication manager) {
		final ZLApplication.PopupPanel action = manager.getActivePopup();
		if (action instanceof PopupWindowAction) {
			((PopupWindowAction) action).show();
		} else if (action instanceof NavigationPopupAction) {
			((NavigationPopupAction) action).show();
		}
	}

	public FixedTextPosition savedPosition;

	/**
	 * This class never clears savedPosition, so only the first call records a position and later
	 * calls do nothing.
	 */
	public final void savePosition() {
		if (savedPosition == null) {
			savedPosition = new FixedTextPosition(getApplication().getTextView()
					.getStartCursor());
		}
	}

	/**
	 * The saved position is remembered and stored only when the reader has moved away from it, and
	 * it is not cleared afterwards.
	 */
	public final void applyPosition() {
		if (savedPosition == null) {
			return;
		}
		final FBReaderApp fbreader = getApplication();
		if (!savedPosition
				.equals(fbreader.getTextView().getStartCursor())) {
			fbreader.rememberPosition(savedPosition);
			fbreader.storePosition();
		}
	}

	public void setViews(FBReader r, RelativeLayout l) {
		reader = r;
		layout = l;
	}
}
