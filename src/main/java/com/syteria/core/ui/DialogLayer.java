package com.syteria.core.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * One of the dialogs shown over an Activity, in the order they were shown; events a layer leaves
 * unhandled go to the layer below it.
 */
public interface DialogLayer {
	/** The layer shown below this one, or null for the lowest. */
	DialogLayer getLowerLayer();

	Activity getHostActivity();

	boolean isShowing();

	boolean dispatchKeyEvent(KeyEvent event);

	boolean dispatchTouchEvent(MotionEvent event);

	boolean dispatchTrackballEvent(MotionEvent event);

	/** The top layer shown over an Activity, or null. */
	static DialogLayer getTopLayer(Activity activity) {
		return LayeredDialog.getTopLayer(activity);
	}
}
