// Stand-in for the org.geometerplus reader engine (not available): the SystemInfo of a context.
package org.geometerplus.fbreader;

import android.content.Context;

import java.io.File;

public abstract class SystemInfoFactory {
	public static SystemInfo create(Context context) {
		return new SystemInfo(new File(context.getCacheDir(), "network"));
	}
}
