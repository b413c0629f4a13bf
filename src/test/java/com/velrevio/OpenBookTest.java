/*
 * Follows the ReaderLauncher path. A host activity starts OpenActivity, which binds OpenService;
 * the binding is wired by hand with the service's own binder. The first test expects OpenActivity
 * to start FBReader and finish, then draws the reader page and checks for ink in its top eighth.
 * The second gives a missing file and expects the wait screen to stay with a message naming the
 * file.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrevio.activity.OpenActivity;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
	@Test
	public void bookFromTheAppOpensThroughTheWaitScreenIntoTheReader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Copies the book into app storage so that a real path can be passed to the launcher.
		File book = ReaderBooks.copy(app, "valley-letters.txt");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ReaderLauncher.startOpenActivity(host, "山谷来信", "", "zh_cn", book.getPath());
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(OpenActivity.class.getName(), open.getComponent().getClassName());

		// Robolectric connects a bound service through the binder handed to it.
		Intent service = new Intent(app, OpenService.class);
		IBinder binder = Robolectric.buildService(OpenService.class).create().get().onBind(service);
		// Registers the binder from onBind, so OpenActivity's bindService gets connected to this
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, OpenService.class), binder);
		ActivityController<OpenActivity> wait = Robolectric.buildActivity(OpenActivity.class, open).setup();
		// Runs the queued main-thread work so OpenActivity can start the reader before the check.
		shadowOf(Looper.getMainLooper()).idle();

		Intent reader = shadowOf(wait.get()).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertTrue(wait.get().isFinishing());
		wait.destroy();
		FBReader fbreader = Robolectric.buildActivity(FBReader.class, reader).setup().get();
		View page = fbreader.findViewById(R.id.fb_widget);
		// Draws the page into a bitmap of its own size; createBitmap throws if the page was laid
		// out with zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		assertEquals("山谷来信", ((FBReaderApp) ZLApplication.Instance()).getCurrentBook().getTitle());
		assertTrue(inkInTopLine(bitmap) > 0);
	}

	@Test
	public void missingBookFileKeepsTheWaitScreenWithAMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// This file is never created, so opening must fail.
		ReaderLauncher.startOpenActivity(host, "山谷来信", "", "zh_cn", new File(app.getFilesDir(), "gone.txt").getPath());
		Intent service = new Intent(app, OpenService.class);
		IBinder binder = Robolectric.buildService(OpenService.class).create().get().onBind(service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, OpenService.class), binder);
		ActivityController<OpenActivity> wait = Robolectric.buildActivity(OpenActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		TextView info = (TextView) wait.get().findViewById(R.id.txtInfor);
		// The screen polls the service's message on a timer thread every 500 ms.
		for (int i = 0; i < 40 && !info.getText().toString().contains("gone.txt"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(info.getText().toString().contains("gone.txt"));
		assertNull(shadowOf(wait.get()).getNextStartedActivity());
		// On failure no activity is started and the wait screen is not finishing.
		assertFalse(wait.get().isFinishing());
		wait.destroy();
	}

	/** Pixels of the first text line that are not the page's background. */
	static int inkInTopLine(Bitmap bitmap) {
		int ink = 0;
		// The pixel at (1, 1) is taken as the background colour.
		int background = bitmap.getPixel(1, 1);
		// Scans the top eighth of the rows, e.g. rows 0 to 99 of an 800-row bitmap. Any pixel not
		// exactly equal to the background counts as ink.
		for (int y = 0; y < bitmap.getHeight() / 8; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != background) {
					ink++;
				}
			}
		}
		return ink;
	}
}
