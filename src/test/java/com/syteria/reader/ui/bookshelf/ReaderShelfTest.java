/*
 * Drives the reader's own shelf screen under Robolectric with native graphics, through synthetic
 * touches, clicks and key events. setUp waits for the app's init, empties the shared shelf and
 * stores the grid layout. It then downloads three EPUBs from a StubServer into the books directory
 * under their display titles and imports them. Finally it follows the reader activity's hand-off
 * intent to QzMainActivity and keeps that activity's decor view. Views are found by id, class or
 * exact text in that decor tree, and each action is followed by frames, which advance the main
 * looper in 50 ms steps and draw any showing dialog.
 */
package com.syteria.reader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.QzMainActivity;
import com.syteria.reader.QzReaderActivity;
import com.syteria.reader.ReaderApp;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.ui.general.BookCoverView;
import com.syteria.reader.ui.general.expandable.ToolView;
import com.syteria.reader.ui.reading.ReadingFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The reader started without a book shows its own shelf; each test is one job a reader
 * does there, by touch, on the stand-in server's EPUBs imported under readable names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderShelfTest {

	/** Imported in this order, which is not the order of their names. */
	private static final String[][] BOOKS = { { "3", "weatherstation", "Weather Station" },
			{ "2", "clockgarden", "Clockmaker Garden" }, { "1", "lighthouse", "Lighthouse Key" } };

	private StubServer server;
	/**
	 * Decor view of the QzMainActivity built in setUp. Every lookup and touch goes through it.
	 */
	private View decor;

	@Before
	public void setUp() throws Exception {
		ReaderApp app = (ReaderApp) ReaderAppBase.getInstance2();
		// Gives init up to 500 rounds of looper work, 10 ms of sleep apart. If init does not
		// finish, setup goes on anyway.
		for (int i = 0; i < 500 && !app.isInitFinished(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// External storage is reported as mounted before the books directory is asked for below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start(0, 0);
		// The shelf's database and preferences outlive a test in this JVM: each test starts from an
		// empty shelf in the grid layout.
		BookshelfManager.getInstance().deleteBooks(Arrays.asList(BookshelfManager.getInstance().getAllBooks()));
		// The style is stored as the enum's name and committed before either activity is built.
		ReaderEnvironment.getInstance().putString2(ReaderEnvironment.PrefScope.BOOKSHELF, "ShelfViewStyle", ShelfViewStyle.Grid.toString());
		ReaderEnvironment.getInstance().commitPrefs();
		File dir = ReaderEnvironment.getInstance().getBooksDir();
		dir.mkdirs();
		// Each BOOKS row holds the server's book id, its file name there and the display title.
		// The file is saved as "<title>.epub", the titles the tests look for on the shelf.
		for (String[] book : BOOKS) {
			File file = new File(dir, book[2] + ".epub");
			try (InputStream in = new URL("http://127.0.0.1:" + server.apiPort() + "/files/books/" + book[0] + "/" + book[1] + ".epub").openStream();
					FileOutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// A read of -1 at the end of the stream ends the copy.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			// Setup fails here if any file does not import.
			assertNotNull(BookshelfManager.getInstance().importBook(file.getPath()));
		}
		// The reader's entry without a "bookPath" hands over to its main activity, as the app's
		// CommonUtils.openReader does with one.
		Intent main = shadowOf(Robolectric.buildActivity(QzReaderActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(QzMainActivity.class.getName(), main.getComponent().getClassName());
		decor = Robolectric.buildActivity(QzMainActivity.class, main).setup().get().getWindow().getDecorView();
		// Twenty frames give one second of looper time before any test starts.
		frames(20);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startedWithoutABookShowsTheImportedBooks() {
		// containsAll, not equals: the order is not checked here, and only grid cells that are
		// BookViews with a book count.
		assertTrue(shelfTitles().containsAll(titles()));
	}

	@Test
	public void sortingByNameOrdersTheBooks() {
		// The menu opens in a popup window, taken as the application's latest one.
		find(decor, R.id.bookshelf__customshelf_view__menu).performClick();
		frames(10);
		View menu = shadowOf(ReaderAppBase.getInstance2()).getLatestPopupWindow().getContentView();
		click(findText(menu, getString(R.string.bookshelf__book_sort_view__list_name)));
		frames(20);
		// Sorting by name shows a ListBrowserView. Its texts are read top to bottom and filtered
		// down to the book titles, so other labels drop out.
		ListBrowserView list = (ListBrowserView) findClass(decor, ListBrowserView.class);
		assertNotNull(list);
		List<String> shown = new ArrayList<String>();
		for (String text : texts(list))
			if (titles().contains(text))
				shown.add(text);
		// Name order differs from the import order (Weather, Clockmaker, Lighthouse), so
		// Clockmaker coming first shows that the sort took place.
		assertEquals(Arrays.asList("Clockmaker Garden", "Lighthouse Key", "Weather Station"), shown);
	}

	@Test
	public void aSecondWordSearchesAgain() {
		click(findText(decor, getString(R.string.bookshelf__customshelf_view__search)));
		frames(10);
		SearchView search = (SearchView) findClass(decor, SearchView.class);
		EditText input = (EditText) findClass(search, EditText.class);
		// "e" matches all three titles, so the narrower search that follows has to reuse cells the
		// first one filled.
		input.setText("e");
		frames(10);
		// Fewer results than before: a former row's cell now holds the footer.
		input.setText("garden");
		frames(10);
		// retainAll keeps only the book titles among the shown texts, in their on-screen order.
		List<String> found = new ArrayList<String>(texts(search));
		found.retainAll(titles());
		assertEquals(Arrays.asList("Clockmaker Garden"), found);
		// An empty query must show all three books again.
		input.setText("");
		frames(10);
		found = new ArrayList<String>(texts(search));
		found.retainAll(titles());
		assertEquals(3, found.size());
	}

	@Test
	public void droppingABookOnAnotherMakesACategoryRenamedAndOpened() {
		// Drops Weather Station onto Clockmaker Garden. The default category's collapsed items
		// must then include a BookCategory holding both books.
		drag(center(bookView("Weather Station")), center(bookView("Clockmaker Garden")));
		BookCategory category = null;
		// The last BookCategory found is kept, and only one is expected.
		for (BookReadProgress item : BookshelfManager.getInstance().getDefaultCategory().getCollapsedBooks())
			if (item instanceof BookCategory)
				category = (BookCategory) item;
		assertNotNull(category);
		assertEquals(2, category.getBookCount());

		// Tapping the category's name opens it. Clicking the name in its header then brings up an
		// EditText for renaming.
		tap(center(findText(decor, category.getName())));
		frames(10);
		CategoryExpandHeaderView header = (CategoryExpandHeaderView) findClass(decor, CategoryExpandHeaderView.class);
		assertNotNull(header);
		click(findText(header, category.getName()));
		frames(6);
		EditText edit = (EditText) findClass(header, EditText.class);
		edit.setText("Trip");
		// The done action is what the test uses to commit the name, and both the model and the
		// header text must show "Trip".
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		frames(10);
		assertEquals("Trip", category.getName());
		assertNotNull(findText(header, "Trip"));
		// The opened category view must list both books.
		List<String> opened = texts(findClass(decor, CategoryExpandView.class));
		assertTrue(opened.containsAll(Arrays.asList("Weather Station", "Clockmaker Garden")));
	}

	@Test
	public void aBookDraggedOverAnotherAndBackMakesNoCategory() {
		// The book is held over the other one briefly, moved back to where it started and released
		// there, so no drop onto another book should take place.
		Point from = center(bookView("Weather Station"));
		Point over = center(bookView("Clockmaker Garden"));
		down(from);
		// the drag view reaches the other book on the last of these moves and leaves it within 300 ms
		for (int i = 0; i < 3; i++) {
			touch(MotionEvent.ACTION_MOVE, new Point(over.x + i, over.y));
			frames(1);
		}
		// Three frames over the other book plus these two make 250 ms of looper time before moving
		// back, inside the 300 ms the comment above gives.
		frames(2);
		touch(MotionEvent.ACTION_MOVE, from);
		frames(10);
		up(from);
		// Every collapsed item must still be a plain book, not a BookCategory.
		for (BookReadProgress item : BookshelfManager.getInstance().getDefaultCategory().getCollapsedBooks())
			assertFalse(item instanceof BookCategory);
	}

	@Test
	public void deletingABookWithItsFileRemovesBoth() throws Exception {
		View book = bookView("Lighthouse Key");
		File file = new File(ReaderEnvironment.getInstance().getBooksDir(), "Lighthouse Key.epub");
		assertTrue(file.exists());
		Point from = center(book);
		down(from);
		// The first shown ToolView is taken as the trash that a dragged book is dropped on.
		ToolView trash = (ToolView) findClass(decor, ToolView.class);
		move(from, center(trash));
		up(center(trash));
		View dialog = dialogDecor();
		((CheckBox) dialog.findViewById(R.id.bookshelf__delete_book_dialog_view__check_box)).setChecked(true);
		click(dialog.findViewById(R.id.bookshelf__delete_book_dialog_view__delete));
		// The deletion runs on a task's thread: a busy machine takes longer (up to a minute).
		for (long end = System.currentTimeMillis() + 60000; shelfTitles().contains("Lighthouse Key") && System.currentTimeMillis() < end;) {
			frames(1);
			Thread.sleep(10);
		}
		assertFalse(shelfTitles().contains("Lighthouse Key"));
		assertFalse(file.exists());
	}

	@Test
	public void aTapOpensTheBook() {
		// Thirty frames, 1.5 s of looper time, before the app's reading controller is asked for
		// the opened book.
		tap(center(bookView("Clockmaker Garden")));
		frames(30);
		ReadingFeature reading = ReaderAppBase.getInstance2().getReadingController();
		assertNotNull(reading);
		assertEquals("Clockmaker Garden", reading.getBook().getTitle());
	}

	@Test
	public void theShelfHeaderTakesTheFirstBooksCover() {
		tap(center(bookView("Clockmaker Garden")));
		frames(30);
		// Back key down and up leave the reader and return to the shelf.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frames(30);
		BooksBrowserView browser = (BooksBrowserView) findClass(decor, BooksBrowserView.class);
		// After a book has been opened, the blurred header must hold a cover drawable.
		assertNotNull(((BookCoverView) browser.getBlurredHeaderView()).getCoverView().getDrawable());
	}

	@Test
	public void aRecentStripOneCoverWideTakesTheNextListAfterAnAnimatedOne() {
		Book[] books = BookshelfManager.getInstance().getAllBooks();
		// The strip is sized to one recently-read cover's width and added to the activity's
		// content view.
		BookcaseView strip = new BookcaseView(decor.getContext());
		int width = (int) decor.getResources().getDimension(R.dimen.general__shared__cover_recently_width);
		((ViewGroup) decor.findViewById(android.R.id.content)).addView(strip, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		frames(2);
		// Its only child is the hidden overflow slot: no cover slides, and the change must still end.
		strip.setBooks(Arrays.asList(books[0]), false);
		// An animated change, with twenty frames to let it run. The next, unanimated list must
		// then land, with books[2] in the first child.
		strip.setBooks(Arrays.asList(books[1]), true);
		frames(20);
		strip.setBooks(Arrays.asList(books[2]), false);
		assertEquals(books[2], ((RecentlyBookCoverView) strip.getChildAt(0)).getBook());
	}

	// --- the shelf as shown ---

	private List<String> titles() {
		// Display titles in BOOKS order, which is the import order.
		List<String> titles = new ArrayList<String>();
		for (String[] book : BOOKS)
			titles.add(book[2]);
		return titles;
	}

	/** The titles of the books the shelf's grid shows. */
	private List<String> shelfTitles() {
		List<String> shown = new ArrayList<String>();
		// Only grid cells that are BookViews holding a book are counted, so empty or other cells
		// are skipped.
		DragHatGridView grid = (DragHatGridView) findClass(decor, DragHatGridView.class);
		for (int i = 0; i < grid.getItemCount(); i++) {
			View view = grid.getItemView(i);
			if (view instanceof BookView && ((BookView) view).getBook() != null)
				shown.add(((BookView) view).getBook().getTitle());
		}
		return shown;
	}

	private View bookView(String title) {
		DragHatGridView grid = (DragHatGridView) findClass(decor, DragHatGridView.class);
		for (int i = 0; i < grid.getItemCount(); i++) {
			View view = grid.getItemView(i);
			if (view instanceof BookView && ((BookView) view).getBook() != null && title.equals(((BookView) view).getBook().getTitle()))
				return view;
		}
		// The error lists the titles that are shown.
		throw new AssertionError("no " + title + " on the shelf: " + shelfTitles());
	}

	private static String getString(int id) {
		return ReaderAppBase.getInstance2().getString(id);
	}

	// --- touch and frames ---

	private static final class Point {
		/**
		 * Window coordinates in pixels, as center produces them and touch dispatches them.
		 */
		final float x, y;

		Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Start of the current gesture. tap and down set it, and later moves and ups reuse it, so they
	 * belong to the same gesture.
	 */
	private long downTime;

	private Point center(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// getLocationInWindow gives the top-left corner, and half the size is added. For example,
		// a view at (100, 200) sized 80×120 gives (140, 260).
		return new Point(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	private void touch(int action, Point p) {
		// Sent to the decor view, so the window's view hierarchy routes the event as it would a
		// real touch. Each event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
		decor.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(Point p) {
		// One 50 ms frame between down and up keeps the press well under the platform's long-press
		// timeout.
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p);
		frames(1);
		touch(MotionEvent.ACTION_UP, p);
		frames(1);
	}

	/** Presses long enough for the shelf to lift the item into a drag. */
	private void down(Point p) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p);
		// Fourteen frames hold the finger for 700 ms of looper time before the caller moves.
		frames(14);
	}

	private void move(Point from, Point to) {
		// Ten moves along a straight line, each a tenth of the way, with a frame after each. From
		// x 100 to 300 this gives 120, 140, … 300. Ten more frames (500 ms) pass before the caller
		// lifts.
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, new Point(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10));
			frames(1);
		}
		frames(10);
	}

	private void up(Point p) {
		touch(MotionEvent.ACTION_UP, p);
		// Thirty frames, 1.5 s, after the lift before the caller checks anything.
		frames(30);
	}

	private void drag(Point from, Point to) {
		down(from);
		move(from, to);
		up(to);
	}

	/** Clicks the view, or the row around it that takes the clicks. */
	private static void click(View view) {
		assertNotNull(view);
		// Climbs to the nearest ancestor with a click listener. If there is none, the topmost view
		// is clicked.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		// Four frames, 200 ms, let the click's effects run.
		frames(4);
	}

	/**
	 * Runs 50 ms of the main looper per frame and draws the dialog in front, as the screen would: the
	 * drag view follows the finger in its draw.
	 */
	private static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Advances the looper's clock by 50 ms and runs whatever falls due in that time.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View view = dialog.getWindow().getDecorView();
				// A dialog is only drawn once laid out, because createBitmap rejects a zero width.
				if (view.getWidth() > 0)
					view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	private static View dialogDecor() {
		// The latest dialog must exist and be showing before its decor view is handed out.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	// --- finding views ---

	private static View find(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull(view);
		return view;
	}

	private static View findClass(View view, Class<?> type) {
		// Depth-first with children in index order, so the first shown match wins. A matching
		// group is returned without looking inside it.
		if (type.isInstance(view) && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findClass(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View findText(View view, String text) {
		// Only a whole, exact match on a shown TextView counts: "Trip" does not match "Trip 2".
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The shown texts under a view, top to bottom. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		List<View> views = new ArrayList<View>();
		collect(view, views);
		// Views are sorted by their top edge in the window. Collections.sort is stable, so texts
		// on the same row keep their depth-first order.
		java.util.Collections.sort(views, new java.util.Comparator<View>() {
			public int compare(View a, View b) {
				return Integer.compare(top(a), top(b));
			}
		});
		for (View v : views)
			texts.add(((TextView) v).getText().toString());
		return texts;
	}

	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	private static void collect(View view, List<View> out) {
		// A hidden view and everything under it are skipped, and a null child is ignored.
		if (view == null || !view.isShown())
			return;
		if (view instanceof TextView)
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
