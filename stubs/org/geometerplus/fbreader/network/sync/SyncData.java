// Stand-in for the org.geometerplus reader engine (not available): what the sync server tells of a
// book.
package org.geometerplus.fbreader.network.sync;

import java.util.ArrayList;
import java.util.List;

public class SyncData {
	public static class ServerBookInfo {
		public List<String> hashes = new ArrayList<String>();
		public String title;
		public String thumbnailUrl;
		public String downloadUrl;
		public String mimeType;
	}
}
