package com.syteria.reader.ui.reading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.am1105.yiyun.Screens;
import com.syteria.reader.QzMainActivity;
import com.syteria.reader.ReaderApp;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.Leaf;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opens a stand-in server book the way the app does (QzMainActivity with "bookPath"), so the
 * reading page under test is the ReadingController3 the frame builds. Robolectric draws nothing by
 * itself: pump() draws the window once per round, which is what makes the pages render.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReadingTestBase {
	protected ActivityController<QzMainActivity> activity;
	protected ReadingFeature reading;

	/** The book's EPUB file, once the reader can take it (storage mounted, the app's start done). */
	protected File bookFile(String book) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		until(((ReaderApp) RuntimeEnvironment.getApplication())::isInitFinished);
		return zipBook(book);
	}

	/** Opens the book and waits until its first shown page has rendered. */
	protected ReadingFeature open(String book) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QzMainActivity.class)
				.putExtra("bookPath", bookFile(book).getAbsolutePath());
		activity = Robolectric.buildActivity(QzMainActivity.class, intent).setup();
		until(this::isPageReady);
		reading = ((ReaderAppBase) RuntimeEnvironment.getApplication()).getReadingController();
		settle();
		return reading;
	}

	/** Waits until every chapter is laid out (the pages shown are then not built again); the last page's index. */
	protected long lastPage() throws Exception {
		until(() -> reading.getDocument().getLastTaskStatus() == 2);
		return reading.getDocument().getPageCount() - 1;
	}

	/** Pumps until the condition holds: for what the layout threads do (a busy machine takes longer, up to a minute). */
	protected void until(java.util.function.BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			pump(2);
			wait(300);
		}
	}

	/** Closes the reading page as back does, then finishes the activity (the position is saved). */
	protected void close() throws Exception {
		activity.get().onBackPressed();
		settle();
		activity.pause().stop().destroy();
		activity = null;
		reading = null;
		pump(5);
	}

	@After
	public void tearDown() throws Exception {
		if (activity != null) {
			activity.pause().stop().destroy();
		}
	}

	protected boolean isPageReady() {
		ReadingFeature f = ((ReaderAppBase) RuntimeEnvironment.getApplication()).getReadingController();
		if (f == null || f.getReadingHost() == null || !f.getReadingHost().isReady()) {
			return false;
		}
		View page = f.getReadingHost().getCurrentPage();
		return page instanceof DocPageView && ((DocPageView) page).isPageReady();
	}

	/** Lets the animations, the layout threads and the page renders finish. */
	protected void settle() throws Exception {
		for (int i = 0; i < 12; i++) {
			pump(3);
			wait(250);
		}
	}

	protected void pump(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			if (activity != null) {
				draw();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the window once, as a device's frame does; returns the picture. */
	protected Bitmap draw() {
		return Screens.draw(activity.get().getWindow().getDecorView());
	}

	protected ReadingView readingView() {
		View v = reading.getReadingHost().getCurrentPage();
		while (v != null && !(v instanceof ReadingView)) {
			v = (View) v.getParent();
		}
		return (ReadingView) v;
	}

	/** The text of the page now shown. */
	protected String pageText() {
		return textOf(reading.getCurrentPosition());
	}

	protected String textOf(BookRange range) {
		Document doc = reading.getDocument();
		return doc.getText(doc.createSelection((Leaf) range.getStart(), (Leaf) range.getEnd()));
	}

	protected void tap(float x, float y) throws Exception {
		press(readingView(), x, y, 50);
	}

	/** A finger held still on the page until the long press fires, then lifted. */
	protected void longPress(float x, float y) throws Exception {
		press(readingView(), x, y, android.view.ViewConfiguration.getLongPressTimeout() + 100);
	}

	/** A finger tap in the middle of a view, dispatched to the window as the screen would. */
	protected void tapView(View target) throws Exception {
		pressMiddle(target, 50);
	}

	/** A finger held on the middle of a view until the long press fires, then lifted. */
	protected void longPressView(View target) throws Exception {
		pressMiddle(target, android.view.ViewConfiguration.getLongPressTimeout() + 100);
	}

	/** Presses the middle of a view through its window (the reading page's, or an overlay's). */
	private void pressMiddle(View target, int millis) throws Exception {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		press(target.getRootView(), at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, millis);
	}

	/** A finger put down at x, y of a view, held for some milliseconds and lifted. */
	private void press(View view, float x, float y, int millis) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wait(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** The shown view whose text starts with the given text, or null. */
	protected TextView findText(String prefix) {
		return findText(activity.get().getWindow().getDecorView(), prefix);
	}

	protected static TextView findText(View v, String prefix) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), prefix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A one-finger drag from (x0, y) to (x1, y) in 8 steps of 16 ms. */
	protected void swipe(float x0, float x1, float y) throws Exception {
		View view = readingView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 8; i++) {
			wait(16);
			view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
		settle();
	}

	protected void key(int keyCode) throws Exception {
		Activity a = activity.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	protected int width() {
		return readingView().getWidth();
	}

	protected int height() {
		return readingView().getHeight();
	}

	/** Zips a stand-in server book folder into an .epub (mimetype first, as the format wants). */
	protected static File zipBook(String name) throws Exception {
		File dir = new File("stubs/stubserver/books/" + name);
		File out = File.createTempFile(name, ".epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
			add(zip, dir, new File(dir, "mimetype"));
			for (File f : dir.listFiles()) {
				if (!f.getName().equals("mimetype")) {
					add(zip, dir, f);
				}
			}
		}
		return out;
	}

	private static void add(ZipOutputStream zip, File root, File f) throws Exception {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				add(zip, root, c);
			}
			return;
		}
		zip.putNextEntry(new ZipEntry(root.toURI().relativize(f.toURI()).getPath()));
		try (FileInputStream in = new FileInputStream(f)) {
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				zip.write(b, 0, n);
			}
		}
		zip.closeEntry();
	}
}
