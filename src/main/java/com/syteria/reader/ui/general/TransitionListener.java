/*
 * Callbacks that Transition posts to the main thread on start, end or cancel.
 */
package com.syteria.reader.ui.general;

public interface TransitionListener {
	
	void onStart(Transition transition);
	
	void onEnd(Transition transition);
	
	void onCancel(Transition transition);

}
