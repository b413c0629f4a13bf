// Stand-in for the org.geometerplus reader engine (not available): a media element of the text,
// with its file path for each mime type.
package org.geometerplus.zlibrary.text.view;

import java.util.HashMap;
import java.util.Map;

public class MediaElement {
	public final Map<String, String> paths = new HashMap<String, String>();
}
