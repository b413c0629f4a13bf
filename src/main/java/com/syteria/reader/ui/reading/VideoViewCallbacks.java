/*
 * Declares listener methods for pause, resume, showing controls and orientation changes.
 */
package com.syteria.reader.ui.reading;

public class VideoViewCallbacks {
	public interface Listener {
		void onPause();
		void onResume();

		void onShowControls();

		void onOrientationChange();
	}
}
