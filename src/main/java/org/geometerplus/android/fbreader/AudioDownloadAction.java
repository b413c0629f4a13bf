/*
 * Handles a tap on a media region by handing its audio to the activity's media service for
 * download. run walks each known media MIME type and builds a local server URL for every path the
 * element has. It starts the service for each type whose key contains mp3.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.android.fbreader.httpd.DataUtil;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.util.MimeType;
import org.geometerplus.zlibrary.text.view.MediaElement;
import org.geometerplus.zlibrary.text.view.MediaRegion;

class AudioDownloadAction extends ReaderAction {

	AudioDownloadAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);

	}

	@Override
	protected void run(Object... params) {
		// Anything other than exactly one MediaRegion argument is ignored.
		if(params.length != 1 || !(params[0] instanceof MediaRegion))
			return;
		
		MediaElement element = ((MediaRegion)params[0]).element;
		for (MimeType pType : MimeType.MEDIA_TYPES) {
			String key = pType.toString();
			String value = element.paths.get(key);
			if (value == null) {
				continue;
			}
			String finalPath = DataUtil.buildUrl(baseActivity.serverPort, key, value);
			// Unlike MediaOpenAction there is no break here, so every matching mp3 type starts the
			// service in turn.
			if (key.contains("mp3")
				) {
				startDownloadService(finalPath);
			}
		}
	}
	

	public void startDownloadService(String ulr) {

		// The activity's one intent object is reused, so each call overwrites the previous url
		// extra before starting the service.
		baseActivity.mediaServiceIntent.putExtra("url", ulr);
		baseActivity.startService(baseActivity.mediaServiceIntent);
	}

}
