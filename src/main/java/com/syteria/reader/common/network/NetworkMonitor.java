/*
 * Asks the system ConnectivityManager through the application on every call, so the answer
 * reflects the current network and nothing is cached. The one shared instance holds no state.
 */
package com.syteria.reader.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syteria.core.app.ManagedApplication;

/**
 * Tells whether the device is online.
 */
public class NetworkMonitor {

	/** Hears that the network came or went. */
	public interface Listener {
		void onNetworkChanged(NetworkMonitor monitor);
	}

	private static final NetworkMonitor instance = new NetworkMonitor();

	public static NetworkMonitor getInstance() {
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) ManagedApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
