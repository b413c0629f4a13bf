// Stand-in for the org.geometerplus reader engine (not available): plays a video of the book from
// its address with the framework's VideoView.
package org.geometerplus.android.fbreader.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("fbreader.videoview.url")));
		video.start();
	}
}
