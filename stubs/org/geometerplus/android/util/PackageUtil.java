// Stand-in for the org.geometerplus reader engine (not available): whether an intent finds an
// activity, of this app only when checkSignature is set.
package org.geometerplus.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public abstract class PackageUtil {
	public static boolean canBeStarted(Context context, Intent intent, boolean checkSignature) {
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			if (!checkSignature || context.getPackageManager().checkSignatures(context.getPackageName(),
					info.activityInfo.packageName) >= 0) {
				return true;
			}
		}
		return false;
	}
}
