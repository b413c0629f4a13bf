// Stand-in for the org.geometerplus reader engine (not available): the area of a page that shows a
// media element.
package org.geometerplus.zlibrary.text.view;

public class MediaRegion {
	public final MediaElement element;

	public MediaRegion(MediaElement element) {
		this.element = element;
	}
}
