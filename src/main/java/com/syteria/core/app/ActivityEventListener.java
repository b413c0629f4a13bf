/*
 * Callbacks for window focus, back presses and key events of a ManagedActivity; returning true
 * stops further dispatch.
 */
package com.syteria.core.app;

import android.view.KeyEvent;

public interface ActivityEventListener {

	void onWindowFocusChanged(ManagedActivity activity, boolean hasFocus);

	boolean onBackPressed(ManagedActivity activity);

	boolean onKeyDown(ManagedActivity activity, int keyCode, KeyEvent event);

	boolean onKeyUp(ManagedActivity activity, int keyCode, KeyEvent event);

}
