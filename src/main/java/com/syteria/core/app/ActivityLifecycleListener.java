/*
 * Callbacks for an activity's create, resume, pause and stop steps, each given the ManagedActivity
 * involved.
 */
package com.syteria.core.app;

import android.os.Bundle;

public interface ActivityLifecycleListener {

	void onCreate2(ManagedActivity activity, Bundle savedInstanceState);

	void onStop(ManagedActivity activity);

	void onResume(ManagedActivity activity);

	void onPause(ManagedActivity activity);

}
