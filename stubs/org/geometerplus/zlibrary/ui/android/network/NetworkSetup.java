// Stand-in for the org.geometerplus reader engine (not available): readies the process for the
// engine's network calls, which keep cookies between requests.
package org.geometerplus.zlibrary.ui.android.network;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;

public abstract class NetworkSetup {
	public static void init(Context context) {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}
}
