/*
 * Opens the media attached to a tapped media region. Audio goes to the activity's media service
 * and anything else goes to a full-screen video activity. run tries the known media MIME types in
 * order and acts only on the first one the element has a path for. It builds the URL from the
 * activity's local server port. The class also implements MediaPlayer's prepared callback, which
 * simply starts playback.
 */
package org.geometerplus.android.fbreader;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import org.geometerplus.android.fbreader.httpd.DataUtil;
import org.geometerplus.android.fbreader.video.VideoActivity;
import org.geometerplus.android.util.ActivityUtil;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.util.MimeType;
import org.geometerplus.zlibrary.text.view.MediaElement;
import org.geometerplus.zlibrary.text.view.MediaRegion;

class MediaOpenAction extends ReaderAction implements MediaPlayer.OnPreparedListener {

	MediaOpenAction(FBReader baseActivity, FBReaderApp fbreader) {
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
			Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
			String finalPath = DataUtil.buildUrl(baseActivity.serverPort, key, value);
			// Any key without mp3 in it, such as a video type, is routed to the video activity.
			if (key.contains("mp3")) {
				startAudioService(finalPath);
			} else {
				Log.d("LINKS", "#########openVideoAcctivity#######"+ finalPath);
				openVideo(finalPath);
			}
			// Because of this break, an element listing several types is opened only through the
			// first one in MimeType.MEDIA_TYPES order.
			break;
		}
	}
	
	// 开始音频播放
	public void startAudioService(String url) {
		baseActivity.mediaServiceIntent.putExtra("url", url);
		baseActivity.startService(baseActivity.mediaServiceIntent);
	}
	
	// 开始视频播放
	public void openVideo(String url) {
		// Clears the text selection and repaints the reader view before the video activity starts.
		readerApp.getTextView().clearSelection();
		readerApp.getViewWidget().repaint();
		// 启动VideoActivity 视频播放
		if (url != null) {
			// Any exception from starting the activity is printed and swallowed, leaving the
			// reader as it was.
			try {
				Intent videoIntent = new Intent();
				videoIntent.setClass(baseActivity,
						VideoActivity.class);
				videoIntent.putExtra("fbreader.videoview.url", url);
				ActivityUtil.startActivity(baseActivity, videoIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts playback as soon as a player reports it is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
