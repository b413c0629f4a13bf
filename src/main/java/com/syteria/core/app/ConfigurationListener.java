/*
 * Callback for configuration changes seen by a ManagedActivity.
 */
package com.syteria.core.app;

import android.content.res.Configuration;

public interface ConfigurationListener {

	void onConfigurationChanged(ManagedActivity activity, Configuration newConfig);

}
