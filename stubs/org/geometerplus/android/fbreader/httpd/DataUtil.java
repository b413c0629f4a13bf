// Stand-in for the org.geometerplus reader engine (not available): the address at which the
// reader's local data server gives out a media file of the book.
package org.geometerplus.android.fbreader.httpd;

import android.net.Uri;

public abstract class DataUtil {
	public static String buildUrl(int port, String mime, String path) {
		return "http://127.0.0.1:" + port + "/" + mime + "/" + Uri.encode(path, "/");
	}
}
