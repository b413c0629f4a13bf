package com.velrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.geometerplus.android.fbreader.FBReader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test help: a TXT book of the stand-in server's in the app's files, opened as the app opens books. */
public final class ReaderBooks {
	private ReaderBooks() {
	}

	public static File copy(Context context, String name) throws Exception {
		File file = new File(context.getFilesDir(), name);
		Files.copy(new File("stubs/stubserver/books/" + name).toPath(), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** The reader activity, started the way ReaderLauncher.openBookFile starts it. */
	public static ActivityController<FBReader> open(String name, String title) throws Exception {
		return open(copy(RuntimeEnvironment.getApplication(), name), title);
	}

	public static ActivityController<FBReader> open(File book, String title) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ReaderLauncher.openBookFile(host, book.getPath(), title, book.getName());
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(FBReader.class, started).setup();
	}
}
