/*
 * Plays the book's embedded media. The book zip is downloaded from StubServer, and the server is
 * stopped before the book opens. The media URLs checked later must therefore be served on the
 * reader's own fbreader.serverPort. Taps are made with press at fixed page coordinates, and the
 * fetched bytes are compared with the media files on disk.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velrevio.MAudioService;
import com.velrevio.ReaderBooks;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.geometerplus.android.fbreader.video.VideoActivity;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaActionsTest {
	/**
	 * Folder on disk that holds copies of the media files packed into the book, used to compare
	 * fetched bytes.
	 */
	private static final String MEDIA = "stubs/stubserver/books/woods/media/";

	/** A finger on the page at (x, y), lifted after the given time. */
	private static void press(View page, float x, float y, long millis) {
		// Both events share the down time t, and the up event is stamped t + millis. The main
		// looper is advanced by that same time between them, so delayed callbacks such as the
		// long-press timeout fire as on a device.
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aTapOnTheAudioBoxPlaysItsServedFileAndOneOnTheVideoBoxOpensTheVideo() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Only the download needs the server; it is stopped right after.
		StubServer server = StubServer.start(0, 0);
		File book = new File(application.getFilesDir(), "6woods.zip");
		try (InputStream in = new URL("http://127.0.0.1:" + server.apiPort() + "/files/books/6/woods.zip").openStream()) {
			Files.copy(in, book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		server.stop();
		FBReader fbreader = ReaderBooks.open(book, "林间的声音").get();
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		View page = fbreader.findViewById(R.id.fb_widget);
		// the first page: title, author, two lines, the audio box (line 5), two lines, the video box (line 8)
		press(page, 100, 145, 50);
		Intent audio = shadowOf(application).getNextStartedService();
		assertEquals(MAudioService.class.getName(), audio.getComponent().getClassName());
		String url = audio.getStringExtra("url");
		// The audio URL points at the reader's port and the media path inside the book, not at the
		// stopped StubServer.
		assertEquals("http://127.0.0.1:" + fbreader.serverPort + "/audio/mp3/media/birdsong.mp3", url);
		assertArrayEquals(Files.readAllBytes(Paths.get(MEDIA + "birdsong.mp3")), fetch(url));

		press(page, 100, 232, 50);
		Intent video = shadowOf(fbreader).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertArrayEquals(Files.readAllBytes(Paths.get(MEDIA + "stream.mp4")),
				fetch(video.getStringExtra("fbreader.videoview.url")));

		// Holding past the long-press timeout on the audio box must still start the same audio,
		// and it must select no text.
		press(page, 100, 145, ViewConfiguration.getLongPressTimeout() + 100);
		assertEquals(url, shadowOf(application).getNextStartedService().getStringExtra("url"));
		assertTrue(app.getTextView().getSelectedText().isEmpty());
		// The "stopService" action must stop MAudioService.
		app.runAction("stopService");
		assertEquals(MAudioService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
	}
}
