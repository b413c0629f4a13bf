package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velrevio.MAudioService;
import com.velrevio.ReaderBooks;

import org.geometerplus.android.fbreader.video.VideoActivity;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.MediaElement;
import org.geometerplus.zlibrary.text.view.MediaRegion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaActionsTest {
	private static MediaRegion region(String mime, String path) {
		MediaElement element = new MediaElement();
		element.paths.put(mime, path);
		return new MediaRegion(element);
	}

	@Test
	public void audioGoesToTheAudioServiceAndVideoToTheVideoScreen() throws Exception {
		FBReader fbreader = ReaderBooks.open("valley-letters.txt", "山谷来信").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		Application application = RuntimeEnvironment.getApplication();
		app.runAction("mediaOpen", region("audio/mp3", "media/song.mp3"));
		Intent audio = shadowOf(application).getNextStartedService();
		assertEquals(MAudioService.class.getName(), audio.getComponent().getClassName());
		assertTrue(audio.getStringExtra("url").endsWith("/audio/mp3/media/song.mp3"));

		app.runAction("mediaOpen", region("video/mp4", "media/clip.mp4"));
		Intent video = shadowOf(fbreader).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("fbreader.videoview.url").endsWith("/video/mp4/media/clip.mp4"));

		app.runAction("audioDownload", region("audio/mp3", "media/talk.mp3"));
		assertTrue(shadowOf(application).getNextStartedService().getStringExtra("url").endsWith("talk.mp3"));
		app.runAction("stopService");
		assertEquals(MAudioService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
	}
}
