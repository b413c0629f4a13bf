// Stand-in for the org.geometerplus reader engine (not available): the application object with its
// registry of actions, run by id, and of popup panels, one of them active at a time.
package org.geometerplus.zlibrary.core.application;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	private final Map<String, ZLAction> actions = new HashMap<String, ZLAction>();
	private final Map<String, PopupPanel> popups = new LinkedHashMap<String, PopupPanel>();
	private PopupPanel activePopup;

	protected ZLApplication() {
		ourInstance = this;
	}

	/** Makes this the instance again, as when its reader comes back on top. */
	public final void activate() {
		ourInstance = this;
	}

	public final void addAction(String id, ZLAction action) {
		actions.put(id, action);
	}

	public final boolean isActionEnabled(String id) {
		final ZLAction action = actions.get(id);
		return action != null && action.isEnabled();
	}

	/** Runs the action registered under id if it is enabled; says whether it ran. */
	public final boolean runAction(String id, Object... params) {
		final ZLAction action = actions.get(id);
		return action != null && action.checkAndRun(params);
	}

	public final Collection<PopupPanel> popupPanels() {
		return popups.values();
	}

	public final PopupPanel getActivePopup() {
		return activePopup;
	}

	public final PopupPanel getPopupById(String id) {
		return popups.get(id);
	}

	public final void showPopup(String id) {
		hideActivePopup();
		activePopup = popups.get(id);
		if (activePopup != null) {
			activePopup.show();
		}
	}

	public final void hideActivePopup() {
		if (activePopup != null) {
			activePopup.hide();
			activePopup = null;
		}
	}

	public static abstract class ZLAction {
		public boolean isEnabled() {
			return true;
		}

		public boolean isPopup() {
			return false;
		}

		public final boolean checkAndRun(Object... params) {
			if (!isEnabled()) {
				return false;
			}
			run(params);
			return true;
		}

		protected abstract void run(Object... params);
	}

	public static abstract class PopupPanel {
		protected final ZLApplication app;

		protected PopupPanel(ZLApplication application) {
			app = application;
			application.popups.put(getId(), this);
		}

		public abstract String getId();

		protected abstract void update();

		protected abstract void show();

		protected abstract void hide();
	}
}
