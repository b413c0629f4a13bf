/*
 * Runs the reading screen for one book and keeps its layout settings, reading-time records and
 * snapshot cache in step with the open document. The constructor gets the control and view from
 * subclass hooks and opens the book's Document through BookshelfManager with this page as
 * listener. Until onLoaded runs deactivate, the view shows a placeholder: a saved snapshot, or the
 * tiled page background with a logo and loading text. deactivate then pushes settings and style
 * into the document, adds the options controller and navigator, and hooks the page, scroll and
 * annotation listeners. After that, ReadingControl's navigation calls go to the showing doc
 * presenter; before it, setInitialTarget only stores the target. Idle work is posted to an
 * IdleTaskQueue and runs once paging stops and the visible pages have loaded.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.DismissMode;
import com.syteria.core.app.StringFilter;
import com.syteria.core.async.IdleScheduler;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.IdleCondition;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.core.ui.ReadingItem;
import com.syteria.model.ReaderSettings;
import com.syteria.reader.EventTracker;
import com.syteria.reader.FileUtils;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ReaderView;
import com.syteria.reader.common.Holder;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.common.network.NetworkMonitor;
import com.syteria.reader.domain.audio.AudioPlayerBinder;
import com.syteria.reader.domain.audio.PlayTrigger;
import com.syteria.reader.domain.audio.SimpleAudioPlayer;
import com.syteria.reader.domain.book.BookListener;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.BookSettings;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.Leaf;
import com.syteria.reader.domain.book.PageDirection;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageDrawableListener;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.domain.book.SearchResult;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.epub.AbstractPositionRange;
import com.syteria.reader.domain.epub.BookPosition;
import com.syteria.reader.domain.epub.PositionRange;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookType;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.Bookmark;
import com.syteria.reader.domain.bookshelf.FileFormat;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.domain.bookshelf.ReadingAnchor;
import com.syteria.reader.domain.bookshelf.ReadingPosition;
import com.syteria.reader.domain.font.FontsManager;
import com.syteria.reader.ui.PageCounter;
import com.syteria.reader.ui.ReaderHostPage;
import com.syteria.reader.ui.general.GeneralDialogHost;
import com.syteria.reader.ui.general.LabelDrawable;
import com.syteria.reader.ui.general.NonCancelableDialog;
import com.syteria.reader.ui.general.PagesView;
import com.syteria.reader.domain.exam.ExerciseManager;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.util.CommonUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Abstract: the subclass supplies the control, the view, the options controller, the BookSettings
 * and StyleConfig builders and the TOC and progress lookups through the abstract methods. This
 * class wires them together around one Document.
 */
public abstract class ReadingPage extends ReaderHostPage implements StringFilter, BookListener, ReadingView.ViewListener {
	
	/**
	 * Called by saveProgress with the reading position's progress, the book's session time, the
	 * book's total reading time in seconds and a comma-separated "chapter_offset" list of the
	 * pages just counted.
	 */
	public interface ReadingRecordListener{
		void onReadingRecorded(float progress, long duration, long totalDuration, String pages);
	}
	
	public static int readingSessions;
	/**
	 * Wall-clock millis when the current page was shown. While it is 0, both onPageChanged and
	 * saveProgress skip time accounting, so the first page change only starts the clock.
	 */
	protected long pageStartTime = 0;
	/**
	 * Seconds added by this page instance. Each counted interval is capped at 300 seconds before
	 * it is added here.
	 */
	protected long sessionSeconds = 0;

	/**
	 * Static, so it is shared by every ReadingPage. saveProgress reports to it only when it is
	 * non-null.
	 */
	public static ReadingRecordListener statListener;
	/*
	 * data
	 */
	protected final Book book;
	/**
	 * Built from the activity in the constructor. The layout, theme, brightness and font methods
	 * read it and write it back through applySettings.
	 */
	protected final ReadingSettings settings;
	/**
	 * Comes from the subclass's dispatchPause() in the constructor and is registered as a context
	 * component. onExit removes it, and deactivate and unregisterListeners register and unregister
	 * it for document and bookshelf events.
	 */
	protected final ReadingControl control;

	/*
	 * user interface
	 */
	protected final ReadingView readingView;
	/**
	 * Filled through control.addEventListener, which ignores duplicates. The notify* methods call
	 * the listeners in insertion order.
	 */
	protected final LinkedList<ReadingEventListener> positionListeners = new LinkedList<ReadingEventListener>();
	
	/*
	 * document
	 */
	protected final Document document;
	protected final boolean readOnly;
	
	/*
	 * resources
	 */
	protected final LinkedHashMap<String, String> pathsByName = new LinkedHashMap<String, String>();
	
	/*
	 * background job
	 */
	protected final IdleTaskQueue idleQueue = new IdleTaskQueue();
	
	/**
	 * Set true only from the idle condition in onLoaded, after deactivate has finished, and only
	 * if close has not started. close, release, onStop, canReturn, canGoForward and
	 * setInitialTarget all branch on it.
	 */
	protected boolean loaded = false;
	protected boolean closing = false;
	protected String firstName = "";
	protected String secondName = "";

	/**
	 * Holds the flag bits read by control.hasFlag and changed through control.updateFlags. A
	 * change there also drives animateOverlay and notifyScroll.
	 */
	protected final ReadingModeState selectionState = new ReadingModeState();

	/**
	 * Decoded from disk in onStart and painted as the view's foreground. The first idle task after
	 * deactivate recycles it and sets it to null.
	 */
	protected Bitmap snapshot = null;
	protected Bitmap welcomeLogo = null;
	/**
	 * The single page-sized background bitmap. TiledDrawable holds the same Holder, so when
	 * prepareSnapshot replaces the bitmap after a size change, every drawable built by
	 * configureLoading draws the new one.
	 */
	protected final Holder<Bitmap> pageBitmaps = new Holder<Bitmap>(null);

	/**
	 * The target from the constructor, or one stored by setInitialTarget before loading.
	 * deactivate uses it only if it is a TilePage.
	 */
	protected Tile initialTarget = null;
	protected TilePage docPresenter = null;

	/*
	 * track position
	 */

	protected BookRange currentPosition = null;
    /**
     * On each page change the old currentPosition moves here and is passed as the old range to
     * notifyPositionChanged.
     */
    protected BookRange previousPosition = null;
    protected BookRange savedPosition = null;
	/**
	 * returnPosition and forwardPosition form a one-step history used by canReturn, canGoForward,
	 * goBack and goForward. onPageChanged clears forwardPosition on every page change.
	 */
	protected BookRange returnPosition = null;
	protected BookRange forwardPosition = null;
	
	private int lastPageIndex = -1;
	
	protected boolean pendingReload = false;
	
	/**
	 * onEnter swaps any GeneralDialogHost registered in the context for this page's own empty one.
	 * onExit removes it and puts the saved one back.
	 */
	private GeneralDialogHost overlayListener;
	private GeneralDialogHost savedOverlayListener;
	protected NonCancelableDialog overlayView = null;

	protected ReadingNavigator navigator = null;
	
	/*
	 * controller
	 */
	protected ReadingController optionsController = null;

	/*
	 * annotations
	 */
	protected Book.AnnotationListener annotationListener = null;
	
	/**
	 * Order matters: control must exist before loadFileNames and createView, and openBook
	 * registers this page as the BookListener, so load callbacks arrive later through onLoaded or
	 * onLoadFailed.
	 */
	public ReadingPage(ComponentHost host, Book book, Tile target) {
		super(host);

		this.book = book;
		this.settings = new ReadingSettings(getActivity());

		// dispatchPause() is the subclass hook that creates the control. It is added as a
		// component so it can be removed in onExit.
		control = dispatchPause();
		getContext2().addComponent(control);

		// Fills pathsByName and the font names before any BookSettings are built from them in
		// configureLayout.
		loadFileNames();
		readingView = createView();

		// openBook may return null. Only the cache limit below checks for that; the later
		// lifecycle methods use document directly.
		document = BookshelfManager.getInstance().openBook(this.book, this);
		readOnly = false;
		
		// The cache limit is the screen pixel count times 12. For example, a 1080x1920 display
		// gives 2,073,600 × 12 = 24,883,200.
		if (document != null) {
			document.setCacheLimit(getActivity().getResources().getDisplayMetrics().widthPixels
					* getActivity().getResources().getDisplayMetrics().heightPixels * 2 * 6);
		}

		initialTarget = target;

		// A transparent frame holds readingView at index 0, so anything added to the frame later
		// stacks above the pages.
		FrameLayout pageFrame = new FrameLayout(getContext2());
		pageFrame.setBackgroundColor(0x00000000);
		pageFrame.addView(readingView, 0);

		addContentView(pageFrame);
	}

	public Book getBook() {
		return book;
	}
	
	public ReadingFeature getControl() {
		return control;
	}
	
	public Drawable getBackgroundDrawable() {
		Drawable d = getDrawable2(R.drawable.general__dk_header_view__background1);
		return d;
	}
	
	/**
	 * Runs only once: a second call returns at once because closing is already true. If the book
	 * never loaded, the completion runs right away. Otherwise audio and media are released and the
	 * completion waits until the navigator stops exiting.
	 */
	public void close(final Runnable completionLogic) {
		if (closing)
			return;
		closing = true;
		
		// Page cache and child controllers are dropped in both the loaded and the unloaded case.
		getReaderHost().clearPageCache();
		detachFromStack(optionsController);
		detachFromStack(navigator);
		
		if (!loaded) {
			if (completionLogic != null)
				completionLogic.run();
			return;
		}
		
		// Subclass hook. onStop checks closing so that it does not call this a second time for a
		// dirty document.
		dispatchUp();
		
		if (book.getBookType() == BookType.AUDIOBOOK) {
			AudioPlayerBinder.getInstance().stop();
		}
		
		SimpleAudioPlayer.getInstance(getContext2()).release();
		MediaCache.getInstance().reset();
		
		// navigator is set in deactivate, which runs before loaded becomes true, so it is non-null
		// on this path.
		if (navigator.isExiting()) {
			navigator.dispatchBackPressed();
			// The task reposts itself on each idle pass while the navigator still reports exiting.
			// Because drainQueue swaps in a new list first, each repost schedules another idle
			// check.
			control.postIdle(new Runnable() {
				public void run() {
					if (navigator.isExiting()) {
						control.postIdle(this);
					} else if (completionLogic != null){
						completionLogic.run();
					}
				}
			});
			return;
		}

		// This is the normal path when the navigator is not exiting: the completion runs
		// synchronously.
		if (completionLogic != null)
			completionLogic.run();
	}

	/**
	 * Releases the document, stores progress and listeners when loaded, and frees the shared
	 * background bitmap. Call it after close; the loaded check skips saving for a page that never
	 * finished loading.
	 */
	public void release() {

		BookshelfManager.getInstance().closeBook(book);

		if (loaded) {
			saveProgress();
			unregisterListeners();
		}

		// Clearing the holder after recycling makes the next prepareSnapshot allocate a fresh
		// bitmap instead of reusing a recycled one.
		if (pageBitmaps.hasValue()) {
			pageBitmaps.get().recycle();
			pageBitmaps.clear();
		}
	}

	/**
	 * StringFilter entry point: the string is treated as a link, pushed with animation, with no
	 * follow-up task.
	 */
	@Override
	public boolean accept2(String string) {
		return handleLink(string, null, true, null);
	}

	/**
	 * Returns false for a null or empty link and for every link other than the one handled below.
	 * Returns true once a page has been pushed.
	 */
	public boolean handleLink(String link, Object object, boolean immediate, final Runnable task) {
		if (TextUtils.isEmpty(link)) return false;
		
		// Only "prefs/font" is handled. With immediate, the task goes to pushPageAnimated. Otherwise
		// it runs after the pushed page's layout.
		if (link.equals("prefs/font")) {
			FontSettingsPage fontSettingsPage = new FontSettingsPage(getContext2(), true);
			if (immediate) {
				getContext2().getComponent(ReaderView.class).pushPageAnimated(fontSettingsPage, task);
	        } else {
	        	getContext2().getComponent(ReaderView.class).pushPage(fontSettingsPage);
		        DensityUtil.runAfterLayout(fontSettingsPage.getContentView(), task);
	        }
			return true;
		}
		
		return false;
	}
	
	public void onClosed(Document document) {
		
	}

	/**
	 * Passes the document's raw position value to each listener's onTimeChanged.
	 */
	@Override
	public void onPagesChanged(Document document, long position) {
		notifyPosition(position);
	}

	/**
	 * Passes the document's ratio to each listener's onBrightnessChanged.
	 */
	@Override
	public void onProgress(Document document, float zoomRatio) {
		notifyZoom(zoomRatio);
	}

	/**
	 * Load completion is delayed until the page is active and then handed to IdleScheduler with
	 * 2000 as its second argument. The condition does its work on its first call and returns
	 * false, the same value IdleTaskQueue returns once it has drained.
	 */
	@Override
	public void onLoaded(Document document) {
		
		runWhenActive(new Runnable() {
			public void run() {
				IdleScheduler.schedule(new IdleCondition() {
					public boolean isReady() {
						// If close began while loading, neither deactivate nor loaded is set, so
						// close and release treat the page as never loaded.
						if (!closing) {
							deactivate();
							// loaded becomes true only after deactivate, so setInitialTarget calls
							// made during deactivate (for example, from navigator.goToPage) still
							// only store initialTarget.
							loaded = true;
						}
						return false;
					}
				}, 2000);
			}
		});
	}

	/**
	 * On failure, shows the shared error text and calls runOnReady with no task. loaded stays
	 * false.
	 */
	@Override
	public void onLoadFailed(Document document) {
		
		runWhenActive(new Runnable() {
			public void run() {
				getReaderHost().showMessage(getString2(R.string.reading__shared__failed_to_open_book));
				getReaderHost().runOnReady(null);
			}
		});
	}

	@Override
	public void onSearchResult(Document document, SearchResult result) {

	}

	/**
	 * The removed host is kept in savedOverlayListener, so onExit can restore exactly the instance
	 * that was registered before this page.
	 */
	@Override
	protected void onEnter() {
		super.onEnter();
		
		savedOverlayListener = getContext2().getComponent(GeneralDialogHost.class);
		if (savedOverlayListener != null) {
			getContext2().removeComponent(savedOverlayListener);
		}
		
		overlayListener = new GeneralDialogHost() {
		};
		getContext2().addComponent(overlayListener);
	}
	
	/**
	 * Undoes both registrations made for this page: the control added in the constructor and the
	 * overlay host added in onEnter.
	 */
	@Override
	protected void onExit() {
		super.onExit();

		getContext2().removeComponent(control);
		
		getContext2().removeComponent(overlayListener);
		if (savedOverlayListener != null) {
			getContext2().addComponent(savedOverlayListener);
			savedOverlayListener = null;
		}
	}
	
	/**
	 * Layout, reading settings and fullscreen are reapplied on every start. Event logging and the
	 * loading placeholder happen only when animating is true.
	 */
	@Override
	protected void onStart(boolean animating) {
	
		dispatchBackPressed();
		applyLayoutSetting();
		refreshReadingSettings();
		getReaderHost().setFullScreen(control.isNightMode());
				
		if (animating == false) return;

		// For online books, Format depends only on the license type (SERIAL or not). For other
		// books it is the file format's string form.
		HashMap<String, String> extra = new HashMap<String, String>();
		if (book.isOnlineBook()) {
			extra.put("Format", book.getLicenseType() == LicenseType.SERIAL ? "QANZONE_FICTION" : "QANZONE_BOOK");
		} else {
			extra.put("Format", book.getFileFormat() + "");
		}
		// FontSize is logged in pixels after dp conversion, so the same setting logs different
		// values on screens of different density.
		extra.put("FontSize", DensityUtil.dp2px(getContext2(), settings.getFontSize()) + "");
		extra.put("Brightness", control.getDismissMode() + "");
		extra.put("Typography", settings.getLineSpacing() + "");
		extra.put("Encoding", settings.isTraditionalChinese() ? "CHT" : "CHS");
		extra.put("PageAnimation", settings.getPageAnimation() + "");
		EventTracker.getInstance().logEventWithParams("V3_READING_OPEN_ENV", extra);
		
		// This runs after the active child is laid out, so readingView's size and padding used by
		// the drawable below have real values.
		DensityUtil.runAfterLayout(getActiveChild(), new Runnable() {
			public void run() {
				// loadSnapshot returns null below API 14, when no file exists for the current
				// settings, or when decoding throws.
				snapshot = loadSnapshot();
				if (snapshot == null) {
					
					// The placeholder tiles pageBitmaps, so the bitmap must be sized and painted
					// before draw runs. The logo is only needed in this no-snapshot case.
					prepareSnapshot();
					
					// A copy of its own: it is recycled once the page shows, and the resource's
					// bitmap is shared with every other view that shows the logo.
					BitmapDrawable logoDrawable =
						(BitmapDrawable)getDrawable2(R.drawable.reading__shared__welcome_logo);
					welcomeLogo = logoDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
				}
				
				// The foreground covers the pages until the first idle task after deactivate sets
				// it to null. It is opaque (255) and ignores alpha and color filters.
				readingView.setForeground(new Drawable() {
					public void setAlpha(int alpha) {
						// nothing to do
					}
					
					public void setColorFilter(ColorFilter colorFilter) {
						// nothing to do
					}
					
					public int getOpacity() {
						return 255;
					}
					
					// A snapshot, when present, replaces the whole placeholder and is drawn
					// unscaled at the top-left corner.
					public void draw(Canvas canvas) {
						if (snapshot != null) {
							canvas.drawBitmap(snapshot, 0, 0, null);
							return;
						}
						
						LabelDrawable label = new LabelDrawable(getActivity());
				
						// The rects come from a shared pool and are returned at the end of each
						// draw, so they must not be kept after draw returns.
						Rect pageGap = DensityUtil.rectPool.obtain();
						Rect logoGap = DensityUtil.rectPool.obtain();
					
						// draw pages
						pageGap.set(readingView.getPaddingLeft(), readingView.getPaddingTop(),
								readingView.getWidth() - readingView.getPaddingRight(),
								readingView.getHeight() - readingView.getPaddingBottom());
					
						// The page bitmap is repeated across the padded area. For example, a 1000
						// px wide area with a 500 px bitmap draws copies at left and left+500. A
						// width that is not a multiple of the bitmap's width ends with a clipped
						// copy.
						for (int i = pageGap.left; i < pageGap.right; i += pageBitmaps.get().getWidth()) {
							canvas.drawBitmap(pageBitmaps.get(), i, pageGap.top, null);
						}
					
						// draw logo
						logoGap.left = pageGap.left + (pageGap.width() - welcomeLogo.getWidth()) / 2;
						// The logo is centred, then raised by 40 dp. For example, with a 1000x1600
						// area at (0,0), a 200x200 logo and a 3x density, it lands at left 400 and
						// top 700 − 120 = 580.
						logoGap.top = pageGap.top + (pageGap.height() - welcomeLogo.getHeight()) / 2 -
								DensityUtil.dp2px(getActivity(), 40);
					
						logoGap.right = logoGap.left + welcomeLogo.getWidth();
						logoGap.bottom = logoGap.top + welcomeLogo.getHeight();
					
						canvas.drawBitmap(welcomeLogo, logoGap.left, logoGap.top, null);
					
						// draw status
						logoGap.left = pageGap.left;
						// The logo's rect is widened to the page width and moved 30 dp down. The
						// label is bottom-aligned in it, so the loading text sits at that shifted
						// rect's lower edge.
						logoGap.right = pageGap.right;
						logoGap.offset(0, DensityUtil.dp2px(getActivity(), 30));

						label.getPaint().setAntiAlias(true);
						label.getPaint().setColor(getStatusColor());
						label.getPaint().setTypeface(ReaderEnvironment
								.getInstance().getPrimaryTypeface());
						label.getPaint().setTextSize(DensityUtil.dp2px(getActivity(), 14));
						label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
						label.setText(getString2(R.string.reading__shared__loading_page));
						label.setBounds(logoGap);
						label.draw(canvas);
					
						DensityUtil.rectPool.recycle(pageGap);
						DensityUtil.rectPool.recycle(logoGap);
					}
				});
			}
		});
	}

	/**
	 * When closing, the screen leaves fullscreen, and a snapshot is saved so the next open can
	 * show it. When only stopping, the snapshot for the current settings is deleted.
	 */
	@Override
	protected void onStop() {

		if (closing) {
			getReaderHost().setFullScreen(false);
		}

		if (loaded) {
			if (closing) {
				saveSnapshot();
			} else {
				deleteSnapshot();
			}
			
			// On closing, dispatchUp is skipped because close has already called it for a loaded
			// page. Reading time is updated in both cases.
			if (document.isDirty()) {
				if (!closing) {
					dispatchUp();
				}
				
				BookshelfManager.getInstance().updateReadingTime(book);
			}
		}
	}

	/**
	 * Does nothing once the document is closed. Otherwise it rebuilds BookSettings and StyleConfig
	 * from the subclass hooks and re-enables paging.
	 */
	@Override
	public void reflow() {
		if (document.isClosed()) return;
		
		BookSettings bookSettings = dispatchDestroy();
		document.setSettings(bookSettings);
		StyleConfig style = dispatchMenu();
		document.setStyle(style);
		control.refreshView();
	}

	/**
	 * Returns null on API levels below 14 and on any Throwable, so a missing or broken file only
	 * means the plain placeholder is used.
	 */
	private Bitmap loadSnapshot() {
		if (Build.VERSION.SDK_INT < 14) {
			return null;
		}

		try {
			File file = snapshotFile();
			if (!file.exists()) {
				return null;
			}

			return BitmapCache.decodeFile(getContext2(),
					file.getAbsolutePath());

		} catch (Throwable ex) {
		}

		return null;
	}

	/**
	 * Renders the active child into an RGB_565 bitmap on the calling thread. An AsyncTask then
	 * writes it as a PNG, recycles it and trims the snapshot directory. Any Throwable is
	 * swallowed.
	 */
	private void saveSnapshot() {
		if (Build.VERSION.SDK_INT < 14) {
			return;
		}

		try {
			final File file = snapshotFile();
			final View view = getActiveChild();
			final Bitmap bitmap = BitmapCache.createBitmap(view.getWidth(),
					view.getHeight(), Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);

			// Every visible page view has its status hidden before the draw.
			View[] pageViews = readingView.getShowingPagesView().getPageViews();
			for (int index = 0; index < pageViews.length; index++) {
				((DocPageView) pageViews[index]).setShowStatus(false);
			}

			view.draw(canvas);

			new AsyncTask<Void, File, Void>() {
				protected Void doInBackground(Void... params) {
					BitmapCache.saveToFile(bitmap, file,
							Bitmap.CompressFormat.PNG, 100);
					bitmap.recycle();

					trimSnapshots();
					return null;
				}
			}.execute();

		} catch (Throwable ex) {
		}
	}

	/**
	 * Only the file keyed by the current settings is removed; snapshots for other settings or
	 * books stay.
	 */
	private void deleteSnapshot() {
		File file = snapshotFile();
		file.delete();
	}

	/**
	 * Removes every .snap file in the reading directory for all books. setTheme and setNightMode
	 * call it because the file key depends only on BookSettings and the file id, not on colors.
	 */
	private void clearSnapshots() {
		File[] files = listSnapshots();
		for (int index = 0; index < files.length; index++) {
			files[index].delete();
		}
	}

	/**
	 * At 100 files or fewer nothing happens. Above that, the older half is deleted. For example,
	 * 101 files are sorted oldest first and 101/2 = 50 are removed, leaving 51.
	 */
	private void trimSnapshots() {
		File[] files = listSnapshots();
		if (files.length <= 100) {
			return;
		}

		// Returns 1 when left is newer, so the sort is ascending by modification time and the
		// oldest files come first.
		Arrays.sort(files, new Comparator() {
			public int compare(Object leftFile, Object rightFile) {
				return compareByModified((File) leftFile, (File) rightFile);
			}

			public int compareByModified(File left, File right) {
				if (left.lastModified() == right.lastModified()) {
					return 0;
				}

				return left.lastModified() > right.lastModified() ? 1 : -1;
			}
		});

		for (int index = 0; index < files.length / 2; index++) {
			files[index].delete();
		}
	}

	private File[] listSnapshots() {
		return ReaderEnvironment.getInstance().getReadingDir()
				.listFiles(new FilenameFilter() {
					// The regex matches whole names ending in ".snap", the suffix that
					// snapshotFile appends.
					private final Pattern pattern = Pattern
							.compile(".*\\.snap");

					public boolean accept(File parent, String filename) {
						return pattern.matcher(filename).matches();
					}
				});
	}

	private File snapshotFile() {
		// The key hashes the BookSettings string together with the book's file id. Any change to
		// font, margins or page size gives a different file, so a snapshot is reused only for
		// identical layout settings.
		String key = FileUtils.md5(FileUtils.md5(dispatchDestroy().toString())
				+ book.getFileId()) + ".snap";
		return new File(ReaderEnvironment.getInstance().getReadingDir(), key);
	}

	/**
	 * Subclass builder for the document's BookSettings, used by deactivate, reflow, the font and
	 * refresh paths, and as part of the snapshot key.
	 */
	protected abstract BookSettings dispatchDestroy();

	/**
	 * Subclass builder for the document's StyleConfig, reapplied on theme and night-mode changes.
	 */
	protected abstract StyleConfig dispatchMenu();

	/**
	 * One-time setup run when the document has loaded. Settings and style go into the document
	 * before the layout reset so the first pages are laid out with them. The listeners added here
	 * are removed again in unregisterListeners.
	 */
	protected void deactivate() {
		BookSettings bookSettings = dispatchDestroy();
		document.setSettings(bookSettings);
		StyleConfig style = dispatchMenu();
		document.setStyle(style);

		// Reset after the settings are applied, so the new layout uses the BookSettings and
		// StyleConfig just set.
		readingView.resetLayout();

		applyFlipMode();
		applyBrightnessSetting();
		applyPageFlipEffect();
		// The options controller is created before the navigator, and both are brought to the
		// front at the end, with the options controller last and so on top.
		optionsController = getOptionsController();
		addChild(optionsController);
		
		navigator = new ReadingNavigator(getContext2(), control, readingView);
		addChild(navigator);

		// A touch-down within 20 dp of the top or bottom edge shows the options through
		// dispatchVisibilityChanged(true) and enables touch on this feature.
		control.addFeature(new ReadingItem() {
			@Override
			protected void onVisibilityChanged(View view, boolean touched) { }
			
			@Override
			protected void onTouch(View view, MotionEvent event, boolean touched, ReadingItem.TouchListener outer) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
						(event.getY() < dpToPx(view, 20) ||
								event.getY() > view.getHeight() - dpToPx(view, 20))) {
					control.dispatchVisibilityChanged(true);
					setTouchEnabled(true);
				}
			}
		});
		
		readingView.setOnScrollListener(new LinearScrollView2.OnScrollListener() {
			@Override
			public void onScroll(LinearScrollView2 view, boolean scrolling) { }
			
			@Override
			public void onScrollStateChanged(LinearScrollView2 view,
					LinearScrollView2.ScrollState oldState, LinearScrollView2.ScrollState newState) {
				// Any change away from IDLE calls updateFlags(1, 0), which goes through the same
				// path as showScrollMessage.
				if (newState != LinearScrollView2.ScrollState.IDLE) {
					control.updateFlags(1, 0);
				}
			}
		});

		// Page slots from this view are cast to Page2, so the view must only produce Page2 slots.
		readingView.setOnPageBroadcastListener(new PagesView.OnPageBroadcastListener() {
			@Override
			public void onPageDetached(PagesView view, PagesView.PageSlot slot) {
				detachPage((Page2) slot);
			}
			
			@Override
			public void onPageAttached(PagesView view, PagesView.PageSlot slot) {
				attachPage((Page2) slot);
			}
			
			@Override
			public void onLastPage(PagesView view) {
				getReaderHost().showMessage(
					getString2(R.string.reading__shared__reach_last_page));
			}
			
			@Override
			public void onFirstPage(PagesView view) {
				getReaderHost().showMessage(
					getString2(R.string.reading__shared__reach_first_page));
			}
		});
		
		readingView.setOnCurrentPageChangeListener(new PagesView.OnPageChangeListener() {
			
			@Override
			public void onPageChanged(PagesView view,
					PagesView.PageSlot old, PagesView.PageSlot now) {
				// A change to no page is ignored and leaves every position field unchanged.
				if (now==null){
					return;
				}
				// The forward history is dropped on every real page change, and the outgoing
				// position moves to previousPosition before the new range is read.
				forwardPosition = null;
				previousPosition = currentPosition;
				currentPosition = ((Page2)now).getRange();
				
				ReadingPage.this.onPageChanged((Page2) old, (Page2) now);
				
				// control.getCurrentPosition() returns the currentPosition just assigned, so
				// listeners get the old and new ranges in that order.
				notifyPositionChanged(previousPosition, control.getCurrentPosition());
			}
		});
		
		
		
		annotationListener = new Book.AnnotationListener() {

			@Override
			public void onAnnotationsChanged(Annotation[] annotations) {
				// The array passed in is not used; the full annotation list is re-read from the
				// book.
				readingView.getShowingDocPresenter().setAnnotations(
						getBook().getAnnotations());
			}
		};

		// Only a TilePage target is used directly. A BookRange or any other target falls back to
		// the stored reading target from BookshelfManager.
		if (initialTarget != null) {
			if(initialTarget instanceof TilePage){
				readingView.getShowingDocPresenter().setDocument(document, initialTarget);
			}else {
				readingView.getShowingDocPresenter().setDocument(document, getDocPresenter());
			}
		} else {
			readingView.getShowingDocPresenter().setDocument(document, getDocPresenter());
		}
		
		// The base ReadingControl.isOpen returns false, so this scroll to the saved anchor runs
		// only when a subclass overrides it.
		if (control.isOpen()) {
			// A 1x1 rect at the anchor point asks the current page view to bring that point on
			// screen.
			PointF point = book.getReadingPosition().getAnchor().getPoint();
			readingView
					.getShowingPagesView()
					.getCurrentPage()
					.getView().requestRectangleOnScreen(
							new Rect((int) point.x, (int) point.y, (int) point.x + 1,
									(int) point.y + 1));
		}

		readingView.getShowingDocPresenter().setAnnotations(
				getBook().getAnnotations());
		readingView.setStatusColor(getStatusColor());
		getBook().addAnnotationListener(annotationListener);

		// These three registrations of control are removed, in the same set, by
		// unregisterListeners.
		BookshelfManager.getInstance().addOnItemChangeListener(control);
		BookshelfManager.getInstance().addOnItemsChangeListener(control);
		document.addListener(control);

		bringToFront(navigator);
		bringToFront(optionsController);

		// Serial-licensed books have their serial progress reset on every load.
		if (book.getLicenseType() == LicenseType.SERIAL) {
			book.resetSerialProgress();
		}

		// A negative saved page index skips this jump and keeps the presenter's own target.
		if (getSavedPage() >= 0) {
			navigator.goToPage(getSavedPage());
		}
		
		// Runs once the pages are idle: the placeholder bitmaps are freed only after real pages
		// can be shown. The open record and the font prompt are skipped when close has started.
		control.postIdle(new Runnable() {
			@Override
			public void run() {
				
				if (snapshot != null) {
					snapshot.recycle();
					snapshot = null;
				}
				
				if (welcomeLogo != null) {
					welcomeLogo.recycle();
					welcomeLogo = null;
				}
				
				readingView.setForeground(null);

				if (!closing) {
					ReaderEnvironment.getInstance().recordOpenBook();					
					maybeShowFontPrompt();
				}
			}
		});
	}

	/**
	 * Saves the book's reading time and read pages, then reports to statListener. The time added
	 * is the same capped interval as in onPageChanged, counted here for the page still on screen.
	 */
	protected void saveProgress() {
		// The total page count is written only when the book has no reading position yet.
		if(!book.hasReadingPosition()){
			book.setTotalPages((int) document.getPageCount());			
		}
					
		long now = System.currentTimeMillis();
		long duration = now-pageStartTime;

		long readingTime = book.getReadingTime();
		String pageString ="";

		// Intervals of 1000 ms or less are not counted. Longer ones are capped at 300000 ms and
		// truncated to seconds: a 7-minute page adds 300 and a 2.5 s page adds 2.
		if (pageStartTime != 0 && duration > 1000) {

			if (duration > 300000) {
				duration = 300000;
			}
			duration = duration / 1000;

			readingTime += duration;
			sessionSeconds += duration;
			book.setReadingTime(readingTime);

			if(currentPosition!=null && currentPosition instanceof PositionRange){
				PositionRange positionRange = (PositionRange)currentPosition;
				// A PositionRange without a start returns here, so neither book.save nor
				// statListener runs for that call.
				if(positionRange.getStart() == null){
					return;
				}
				long index = positionRange.getStart().getChapter();
				long start = positionRange.getStart().getOffset() ;
				long end = positionRange.getEnd().getOffset() ;
		    	// Records every offset from start to end inclusive, using the start's chapter. For
		    	// example, chapter 3 with offsets 10..12 gives page [10, 11, 12] and pageString
		    	// "3_10,3_11,3_12"; the comma is left out after the last one because start then
		    	// equals end+1.
		    	Integer[] page = new Integer[((int)end)-((int)start)+1];
		    	int count = 0;
				while(start <= end &&count <= page.length -1 && page.length  != 0){
					pageString = pageString +index + "_" +start;
					page[count++] = (int)start++;
					if(start!=end+1){
						pageString = pageString + ",";
					}
				}
				book.addReadPages((int)index, page);
			}
		}
		// A failed save is printed and ignored, and the listener below is still called.
		try {
			book.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called even when no time was counted; pageString is then empty.
		if(statListener !=null){
			statListener.onReadingRecorded(book.getReadingPosition().progress,book.getSessionTime(),readingTime,pageString);
		}
	}

	/**
	 * Undoes deactivate's registrations. The presenter is detached from the document first, and
	 * pending idle tasks are run synchronously before the listeners are removed.
	 */
	protected void unregisterListeners() {

		readingView.getShowingDocPresenter().setDocument(null, null);
		ExerciseManager.getInstance().clear();
		
		BookshelfManager.getInstance().closeBook(book);		

		// Runs queued tasks regardless of scroll or load state, so posted work such as the
		// placeholder cleanup is not lost.
		idleQueue.runPending();
		detachFromStack(optionsController);
		
		FontsManager.getInstance().release();
		
		document.removeListener(control);
		BookshelfManager.getInstance().removeOnItemChangeListener(control);
		BookshelfManager.getInstance().removeOnItemsChangeListener(control);

		getBook().removeAnnotationListener(annotationListener);
		
	}

	/**
	 * Saves a reading position built from the range's start, the page index, the subclass's
	 * progress for the range and the anchor. This method does not move the view.
	 */
	public void jumpToPosition(BookRange range, int pageIndex, ReadingAnchor anchor) {

		BookPosition pos = (BookPosition) range.getStart();
		// The start position is parsed again from its raw string, so the saved ReadingPosition
		// holds its own BookPosition.
		BookPosition browsingPosition = BookPosition.parse(pos.getRawPosition());
		ReadingPosition readingPosition = new ReadingPosition(browsingPosition, pageIndex, getPageProgress(range), anchor, null);
		BookshelfManager.getInstance().saveReadingPosition(book.getBookId(), readingPosition);
		
		// Without the host, the anchor's orientation is set from the control's wide layout
		// (landscape when wide). This happens after the position has already been passed to
		// saveReadingPosition.
		if (!ReaderEnvironment.getInstance().isHostEnabled()) {
			anchor.setOrientation(control.isWideLayout() ?
					ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
		}
	}
	
	protected abstract float getPageProgress(BookRange arg0);
	
	/**
	 * The 8 flag controls a black cover over the page frame. When it is set in the new flags, the
	 * frame fades out over 200 ms and is then covered black. When it was set before and is now
	 * cleared, the frame fades in and the cover is removed. For example, 0→8 fades out and 9→1
	 * fades in.
	 */
	protected void animateOverlay(int prevFlags, int curFlags) {
		
		if ((curFlags & 8) == 8) {
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			// Fill-after keeps the frame at alpha 0 once the animation ends, so it stays dark
			// until the black foreground is in place.
			fadeOut.setFillBefore(true);
			fadeOut.setFillAfter(true);
			fadeOut.setDuration(200);			
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					readingView.getPageFrameView().setForeground(new ColorDrawable(0xff000000));
				}
			});
			
			readingView.getPageFrameView().startAnimation(fadeOut);
		} else if ((prevFlags & 8) == 8) {
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(200);
			
			readingView.getPageFrameView().startAnimation(fadeIn);
			// The cover is removed at the start of the fade-in, so the pages appear as the alpha
			// rises.
			readingView.getPageFrameView().setForeground(null);
		}
	}

	protected abstract BookRange findPosition(TocNode data);

	/**
	 * Skipped once the document is closed.
	 */
	public void commitDocument() {

		if (document.isClosed())
			return;

		document.save();
	}
	
	/**
	 * Subclass factory for the control, called once in the constructor before the view exists.
	 */
	protected abstract ReadingControl dispatchPause();
	
	/**
	 * Subclass factory for the view, called once in the constructor after the font names are
	 * loaded.
	 */
	protected abstract ReadingView createView();

	/**
	 * Called once in deactivate; the control's feature, search and visibility methods delegate to
	 * the returned controller.
	 */
	protected abstract ReadingController getOptionsController();

	/**
	 * Returns the background color that configureLoading puts into the style. Color.TRANSPARENT
	 * makes darkTheme follow isDarkTheme.
	 */
	protected abstract int dispatchResume();
	
	protected abstract void dispatchUp();
	
	protected abstract void dispatchBackPressed();

	/**
	 * The slot argument is not read; the current position is copied into savedPosition.
	 */
	protected void rememberPosition(PagesView.PageSlot slot) {
		savedPosition = currentPosition;
	}

	/**
	 * Handles media on both pages, counts the time spent on the outgoing page and its read
	 * offsets, restarts the page timer, and may record the first completion time.
	 */
	protected void onPageChanged(Page2 old, Page2 item) {

		assert item != null;

		// The old page's view gets startMedia and the new page's view gets resumePlayback, before
		// any time accounting.
		if (old != null) {
			((DocPageView) old.getView()).startMedia();
		}
		((DocPageView) item.getView()).resumePlayback();

		if (item.isVisible()) {
			rememberPosition(item);
		}

		if (pageStartTime != 0) {
			long now = System.currentTimeMillis();
			long duration = now - pageStartTime;

			long readingTime = book.getReadingTime();
			// Same rule as saveProgress: more than 1000 ms counts, capped at 300000 ms and stored
			// as whole seconds.
			if (duration > 1000) {

				if (duration > 300000) {
					duration = 300000;
				}
				duration = duration / 1000;

				sessionSeconds += duration;
				readingTime += duration;

				book.setReadingTime(readingTime);

				if (old != null) {
					AbstractPositionRange oldRange = (AbstractPositionRange) old.getRange();
					long index = ((BookPosition) oldRange.getStart()).getChapter();
					long start = ((BookPosition) oldRange.getStart()).getOffset();
					long end = ((BookPosition) oldRange.getEnd()).getOffset();
					// record only when the page stays within one chapter
					if (index == ((BookPosition) oldRange.getEnd()).getChapter()) {
						// Offsets start..end of the old page are recorded inclusive. For example,
						// offsets 40..43 in chapter 5 give [40, 41, 42, 43] for chapter 5. A page
						// spanning two chapters adds no read pages.
						Integer[] page = new Integer[((int) end) - ((int) start) + 1];
						int count = 0;
						while (start <= end && count <= page.length - 1 && page.length != 0) {
							page[count++] = (int) start++;
						}
						book.addReadPages((int) index, page);
					}


				}
			}
		}
		
		// The timer restarts after accounting, so the next change measures from the moment this
		// page was shown.
		pageStartTime = System.currentTimeMillis();

		if (book.getLicenseType() == LicenseType.SERIAL) {
			onReadingStartSerial();
		}

		// record the time once the reader gets past 95% of the pages
		if (book.getLicenseType() == LicenseType.NORMAL
			&& book.getFirstOpenTime() == 0
			&& control.getPageCount() > 0
			&& old != null
			&& old.isVisible()) {
			// measureRange gives a zero-based page index, so +1 makes it a page number. With 200
			// pages the bar is round(190.0) = 190, so leaving page index 189 sets the time. The
			// firstOpenTime check means it is set only once.
			long position = document.measureRange(old.getRange()) + 1;
			long total = Math.round(control.getPageCount() * 0.95);
			if (position >= total) {
				book.setFirstOpenTime(System.currentTimeMillis());
			}
		}
	}
	
	protected abstract void onReadingStartSerial();
	
	/**
	 * Runs for every slot that is attached. An EPUB page gets a foreground layer only when
	 * buildPageLayer returns one, and every attach installs a new logo image as the page's empty
	 * view.
	 */
	protected void attachPage(Page2 slot) {

		DocPageView view = (DocPageView)slot.getView();
		
		FrameLayout layer = null;
		if (book.getFileFormat() == FileFormat.EPUB) {
			layer = buildPageLayer(view);
		}
		
		if (layer != null) {
			view.setForegroundView(layer);
		}
		
		ImageView imageView = new ImageView(getContext2());
		imageView.setBackgroundResource(R.drawable.general__about_view__logo);
		view.setEmptyView(imageView);
	}

	/**
	 * Returns null, so no EPUB layer is added; a subclass can override it to return one.
	 */
	protected FrameLayout buildPageLayer(DocPageView view) {

		view.getForegroundView();
		return null;
	}

	/**
	 * If the detached slot is the current page, its position is kept in savedPosition.
	 */
	protected void detachPage(Page2 slot) {

		if (control.getCurrentPage() == slot) {
			rememberPosition(slot);
		}
	}

	/**
	 * Fills the document's BookSettings from ReadingSettings and the control. Spacing values come
	 * from one of two tables, chosen by whether the host is enabled, and then page size, margins
	 * and fonts are copied in.
	 */
	protected void configureLayout(BookSettings settings) {

		LineSpacing spacing = this.settings.getLineSpacing();
		// In host mode, ORIGINAL writes -1 into all three spacings. CUSTOM has no case here and
		// falls to the default values.
		if (ReaderEnvironment.getInstance().isHostEnabled()) {
			switch (spacing) {
			case TIGHT:
				settings.lineSpacing = 1.4;
				settings.letterSpacing = 0.5;
				settings.paragraphSpacing = 2.0;
				break;
			case LOOSE:
				settings.lineSpacing = 1.75;
				settings.letterSpacing = 1.65;
				settings.paragraphSpacing = 0;
				break;
			case ORIGINAL:
				settings.lineSpacing = -1;
				settings.letterSpacing = -1;
				settings.paragraphSpacing = -1;
				break;
			default:
				settings.lineSpacing = 1.6;
				settings.letterSpacing = 1.4;
				settings.paragraphSpacing = 2.0;
				break;
			}
		} else {
			// Outside host mode, CUSTOM takes the user's own three spacing values from
			// ReadingSettings.
			switch (spacing) {
			case TIGHT:
				settings.lineSpacing = 0.15;
				settings.letterSpacing = 1.02;
				settings.paragraphSpacing = 2.0;
				break;
			case LOOSE:
				settings.lineSpacing = 0.9;
				settings.letterSpacing = 1.02;
				settings.paragraphSpacing = 0;
				break;
			case ORIGINAL:
				settings.lineSpacing = 0.15;
				settings.letterSpacing = 1.02;
				settings.paragraphSpacing = 2.0;
				break;
			case CUSTOM:
				settings.lineSpacing = this.settings.getCustomLineSpacing();
				settings.letterSpacing =
						this.settings.getCustomLetterSpacing();
				settings.paragraphSpacing =
						this.settings.getCustomParagraphSpacing();
				break;
			default:
				settings.lineSpacing = 0.6;
				settings.letterSpacing = 1.02;
				settings.paragraphSpacing = 2.0;
				break;
			}
		}

		settings.fontSize = this.settings.getFontSize();

		// In double-page layout each laid-out page is half the view's page width. For example,
		// 1600 px gives 800 px per page.
		settings.pageWidth = control.isDoublePageLayout() ? readingView
				.getPageWidth() / 2 : readingView.getPageWidth();
		settings.pageHeight = readingView.getPageHeight();

		settings.pageMargins = control.getPageMargins();
		settings.textMargins = control.getTextMargins();

		// putAll keeps any font entries already in the target map and overwrites those with the
		// same names.
		settings.fontPaths.putAll(pathsByName);
		settings.primaryFontName = firstName;
		settings.secondaryFontName = secondName;
	}

	/**
	 * Fills the StyleConfig used while pages load. pageBitmaps is refreshed first because
	 * pageBackground is a TiledDrawable reading that same holder.
	 */
	protected void configureLoading(StyleConfig style) {

		prepareSnapshot();

		style.backgroundColor = dispatchResume();
		style.statusColor = getStatusColor();
		style.textColor = getTextColor();
		style.statusTextSize = CommonUtils.dp2px(getActivity(), 14);
		style.loadingText = getString2(R.string.reading__shared__loading_page);
		style.pageBackground = new TiledDrawable(pageBitmaps);
		style.foreground = getResources2().getDrawable(R.drawable.reading__shared__pic_shadow_normal);
		style.traditionalChinese = settings.isTraditionalChinese();
		// In night mode, page images are drawn at 20% alpha.
		style.imageAlpha = control.isNightMode() ? 0.2f : 1.0f;
		// darkTheme follows isDarkTheme only when the subclass background is transparent; any
		// solid background makes it false.
		style.darkTheme = style.backgroundColor ==
			Color.TRANSPARENT ?
				isDarkTheme() : false;
		style.showStatus = true;
		if(ReaderEnvironment.getInstance().isTabletDevice()){
			style.tabletLayout = true;
		}
	}

	/**
	 * The page index stored in the book's reading position; deactivate treats a negative value as
	 * no saved page.
	 */
	private int getSavedPage(){
		return this.book.getReadingPosition().pageIndex;
	}

	/**
	 * Re-reads the book's reading target from BookshelfManager on every call and caches it in
	 * docPresenter.
	 */
	protected final TilePage getDocPresenter() {
		docPresenter = BookshelfManager.getInstance().getReadingTarget(book.getBookId());
		return docPresenter;
	}
	
	/*
	 * Controller
	 */
	protected abstract class ReadingControl implements PageDrawableListener,
			BookshelfManager.ItemChangeListener, BookshelfManager.ItemsChangeListener, ReadingFeature {
		
		/**
		 * Counter returned by getActiveChild; its count is always 0.
		 */
		private final PageCounter stateHolder = new PageCounter() {
			@Override
			public int getCount() {
				return 0;
			}
		};
		/**
		 * Lock count changed by increaseAsteroidsCount and decreaseAsteroidsCount. While it is
		 * above 0, isLocked is true and applySelection does nothing.
		 */
		private int asteroidsCount = 0;
		
		/**
		 * Forwards to the options controller, which is set only in deactivate.
		 */
		@Override
		public void dispatchVisibilityChanged(boolean visible) {
			ReadingController controller = optionsController;
			controller.dispatchVisibilityChanged(visible);
		}
		
		@Override
		public PageCounter getActiveChild() {
			return stateHolder;
		}
		
		/**
		 * Re-enables paging on the view; this is all a settings change does after the document's
		 * settings are replaced.
		 */
		@Override
		public void refreshView() {
			setPagingEnabled(true);
		}
		
		/**
		 * Shifts a view-relative rect by readingView's on-screen origin. For example, with the
		 * view at (0, 75), the rect (10, 20, 110, 70) becomes (10, 95, 110, 145).
		 */
		@Override
		public Rect mapRectToScreen(Rect r) {
			Rect vr = getScreenRect();
			return new Rect((int)Math.round(vr.left + r.left),
					(int)Math.round(vr.top + r.top),
					(int)Math.round(vr.left + r.right),
					(int)Math.round(vr.top + r.bottom));
		}
		
		@Override
		public Rect mapRectFToScreen(RectF r) {
			Rect vr = getScreenRect();
			return new Rect((int)Math.round(vr.left + r.left),
					(int)Math.round(vr.top + r.top),
					(int)Math.round(vr.left + r.right),
					(int)Math.round(vr.top + r.bottom));
		}

		/**
		 * The selection, highlight and hit-test methods here ask readingView for the showing doc
		 * presenter on each call and pass the arguments through unchanged.
		 */
		@Override
		public Segment getSelection() {
			return readingView.getShowingDocPresenter().getSelection();
		}

		@Override
		public Rect getSelectionStartIndicatorBounds() {
			return readingView.getShowingDocPresenter().getSelectionStartIndicatorBounds();
		}

		@Override
		public Rect getSelectionEndIndicatorBounds() {
			return readingView.getShowingDocPresenter().getSelectionEndIndicatorBounds();
		}

		@Override
		public void setSelection(Segment selection) {

			readingView.getShowingDocPresenter().setSelection(selection);
		}

		@Override
		public void setAnnotations(Annotation[] annotations) {

			readingView.getShowingDocPresenter().setAnnotations(annotations);
		}

		@Override
		public Annotation[] getAnnotations() {
			return readingView.getShowingDocPresenter().getAnnotations();
		}

		@Override
		public Drawable getIcon(ReadingIcon style) {
			return readingView.getShowingDocPresenter().getDrawableFor(style);
		}

		@Override
		public Drawable getSelectionDrawable() {
			return readingView.getShowingDocPresenter().getSelectionDrawable();
		}

		@Override
		public void setSelectionDrawable(Drawable selectionDrawable) {
			readingView.getShowingDocPresenter().setSelectionDrawable(selectionDrawable);
		}

		@Override
		public void setShowSelectionIndicators(boolean visible) {
			readingView.getShowingDocPresenter().setShowSelectionIndicators(visible);
		}

		@Override
		public boolean isSelectionIndicatorShown() {
			return readingView.getShowingDocPresenter().isSelectionIndicatorShown();
		}

		@Override
		public boolean hasSelection() {
			return readingView.getShowingDocPresenter().hasSelection();
		}


		@Override
		public void applySelection(Segment selection) {
			
			// Ignored while the lock count is above 0.
			if (isLocked()) return;

			readingView.getShowingDocPresenter().applySelection(selection);
		}

		@Override
		public void addHighlight(Segment selection, ReadingIcon style) {
			readingView.getShowingDocPresenter().addHighlight(
					selection, style);
		}

		@Override
		public void removeHighlight(Segment selection, ReadingIcon style) {
			readingView.getShowingDocPresenter().removeHighlight(selection,
					style);
		}

		@Override
		public Map<Drawable, List<Segment>> getHighlights() {
			return readingView.getShowingDocPresenter().getHighlights();
		}

		@Override
		public Segment getActiveColorText() {
			return readingView.getShowingDocPresenter().getActiveColorText();
		}

		/**
		 * goPrevious and goNext turn the page directly. The scroll variants animate and call the
		 * started and completed callbacks.
		 */
		@Override
		public void pageBackward() {
			readingView.getShowingPagesView().goPrevious();
		}

		@Override
		public void scrollBackward(Runnable startedAction, Runnable completedAction) {
			readingView.getShowingPagesView().animatePrevious(startedAction, completedAction);
		}
		
		@Override
		public void scrollForward(Runnable startedAction, Runnable completedAction) {
			readingView.getShowingPagesView().animateNext(startedAction, completedAction);
		}
		
		@Override
		public void pageForward() {
			readingView.getShowingPagesView().goNext();
		}

		@Override
		public boolean isEditing() {
			return readingView.getShowingDocPresenter().isEditing();
		}

		@Override
		public Segment getSelectionAt(int x, int y) {
			return readingView.getShowingDocPresenter().getSelectionAt(x, y);
		}

		@Override
		public Segment getSelectionInRect(int left, int top, int right, int bottom) {
			return readingView.getShowingDocPresenter().getSelectionInRect(left, top, right, bottom);
		}

		@Override
		public int getSelectionIndex(Segment selection) {
			return readingView.getShowingDocPresenter().getSelectionIndex(selection);
		}

		@Override
		public GalleryData getGalleryData(int index) {
			return readingView.getShowingDocPresenter().getGalleryData(index);
		}

		@Override
		public boolean isPointInside(int x, int y) {
			return readingView.getShowingDocPresenter().isPointInside(x, y);
		}

		@Override
		public boolean isNearPoint(int x, int y) {
			return readingView.getShowingDocPresenter().isNearPoint(x, y);
		}

		@Override
		public Rect[] getSelectionRects(Segment segment) {
			return readingView.getShowingDocPresenter().getSelectionRects(segment);
		}

		@Override
		public ReaderView getReaderView() { return getReaderHost(); }
		/**
		 * The navigator is the reading host, so this is null until deactivate has run.
		 */
		@Override
		public ReadingHost getReadingHost() { return navigator; }
		/**
		 * Feature management goes through the options controller, so these calls need deactivate
		 * to have run.
		 */
		@Override
		public void addFeature(ReadingItem feature) {
			optionsController.addFeature(feature);
		}
		@Override
		public ReadingItem[] getFeaturesByClass(Class<?> ... classes) {
			return optionsController.getFeaturesByClass(classes);
		}
		@Override
		public ReadingItem[] findFeatures(ReadingItem ... features) {
			return optionsController.findFeatures(features);
		}
		@Override
		public ReadingItem[] removeFeatures(ReadingItem ... features) {
			return optionsController.removeFeatures(features);
		}

		/**
		 * Queued on idleQueue; the task runs only when the pages are settled, or from runPending.
		 */
		@Override
		public void postIdle(Runnable task) { idleQueue.post(task); }
		@Override
		public boolean isSettingEnabled() { return settings.isShowPageNumber(); }
		@Override
		public boolean isVolumeKeyPagingEnabled() { return settings.isVolumeKeyPagingEnabled(); }
		/**
		 * Activates the options controller's paragraph audio manager.
		 */
		@Override
		public void closeNavigation() { optionsController.paraAudioManager.activate(); }
		/**
		 * The view's width and height minus padding, in the same padded area the placeholder
		 * tiles.
		 */
		@Override
		public int getReadingWidth() { return readingView.getWidth() -
				readingView.getPaddingLeft() -
				readingView.getPaddingRight(); }
		@Override
		public int getReadingHeight() { return readingView.getHeight() -
				readingView.getPaddingTop() - readingView
				.getPaddingBottom(); }
		/**
		 * Casts the document's settings to the EPUB BookSettings and returns its fontSize.
		 */
		@Override
		public int getPageSpacing() { return ((com.syteria.reader.domain.epub.BookSettings) document.getSettings()).fontSize; }
		@Override
		public float[] getMarginArray() { return getReaderHost().getPageMargins(); }

		/**
		 * Night mode reads and writes the "landscape" variants of the dismiss mode and scale; day
		 * mode uses the plain ones. The setters save the settings and reapply brightness.
		 */
		@Override
		public DismissMode getDismissMode() {
			if (isNightMode()) {
				return settings.getLandscapeDismissMode();
			} else {
				return settings.getDismissMode();
			}
		}

		@Override
		public void setDismissMode(DismissMode mode) {
			if (isNightMode()) {
				settings.setLandscapeDismissMode(mode);
			} else {
				settings.setDismissMode(mode);
			}
			settings.applySettings();
			applyBrightnessSetting();
		}
		
		@Override
		public float getScale() {
			if (isNightMode()) {
				return settings.getLandscapeScale();
			} else {
				return settings.getScale();
			}
		}

		@Override
		public void setScale(float scale) {
			if (isNightMode()) {
				settings.setLandscapeScale(scale);
			} else {
				settings.setScale(scale);
			}
			settings.applySettings();
			applyBrightnessSetting();
		}

		@Override
		public boolean hasFlag(int flag) {
			return selectionState.hasFlag(flag);
		}
		
		/**
		 * The old flags are read before the update. Overlay animation and listener calls happen
		 * only when selectionState reports a change, and both get the old and new flags.
		 */
		@Override
		public boolean updateFlags(int checksum, int flags) {
			int oldFlags = selectionState.getFlags();
			boolean updated = selectionState.updateFlags(checksum, flags);
			if (updated) {
				animateOverlay(oldFlags, selectionState.getFlags());
				notifyScroll(oldFlags, selectionState.getFlags());
			}
			
			return updated;
		}

		@Override
		public Book getBook() {
			return book;
		}

		@Override
		public Document getDocument() {
			return document;
		}

		/**
		 * The book's page count (the seek bar's range, the page numbers). Online books report
		 * chapters plus one, so 12 chapters gives 13, or -1 when there are no chapters.
		 */
		@Override
		public int getPageCount() {
			if (book.isOnlineBook())
				return document.getChapterCount() > 0 ? (int) (document.getChapterCount() + 1) : -1;

			return (int) document.getPageCount();
		}

		/**
		 * Any page layout other than the three listed is reported as LEFT_TO_RIGHT.
		 */
		@Override
		public PageScrollMode getPageScrollMode() {
			
			switch (readingView.getShowingPagesView().getPageLayout()) {
				case LEFT_TO_RIGHT:
					return PageScrollMode.LEFT_TO_RIGHT;
				case RIGHT_TO_LEFT:
					return PageScrollMode.RIGHT_TO_LEFT;
				case TOP_TO_BOTTOM:
					return PageScrollMode.TOP_TO_BOTTOM;
				default:
					return PageScrollMode.LEFT_TO_RIGHT;
			}
		}

		@Override						
		public ThemeMode getTheme() {
			
			return settings.getTheme();
		}
		
		/**
		 * Picking a theme always switches night mode off first, then saves the settings and
		 * rebuilds the background bitmap, style and status color.
		 */
		@Override
		public void setTheme(ThemeMode theme) {
			
			settings.setNightMode(false);
			settings.setTheme(theme);
			settings.applySettings();
			
			prepareSnapshot();
			document.setStyle(dispatchMenu());
			readingView.setStatusColor(getStatusColor());
			
			refreshView();
			
			// Every snapshot file is deleted, because snapshots keep the old colors under the same
			// keys.
			clearSnapshots();
		}

		@Override
		public int getBackgroundColor() {
			
			return settings.getBackgroundColor();
		}

		public int getStatusColor() {
			return ReadingPage.this.getStatusColor();
		}

		/**
		 * Returns a file URI built from ReaderSettings' font name.
		 */
		@Override
		public String getBookUri() {
			return Uri.fromFile(new File(ReaderSettings.getInstance()
					.getFontName())).toString();
		}

		/**
		 * Reloads the font paths from ReaderSettings and rebuilds the document's BookSettings from
		 * them.
		 */
		@Override
		public void setFontFamily(String fontFamily) {
			loadFileNames();			
			document.setSettings(dispatchDestroy());
			refreshView();
		}

		/**
		 * True only when the document's writing direction is top to bottom.
		 */
		@Override
		public boolean isScrollEnabled() {
			return document.getWritingDirection() == PageDirection.TOP_TO_BOTTOM;
		}

		@Override						
		public PageAnimationStyle getPageFlippingEffect() {
			
			return readingView.getPageFlippingEffect();
		}
		
		@Override
		public void setPageFlippingEffect(PageAnimationStyle style) {
			readingView.setPageFlippingEffect(style);
		}

		@Override						
		public ToolbarMode getToolbarMode() {
			
			return settings.getToolbarMode();
		}

		@Override
		public void setToolbarMode(ToolbarMode mode) {
			
			settings.setToolbarMode(mode);
			settings.applySettings();
		}

		/**
		 * The marks on the current page view; toggleBookmark decides between add and remove by
		 * whether this list is empty.
		 */
		@Override
		public LinkedList<Annotation> getPageMarks() {
			return ((DocPageView) getCurrentPage().getView()).getPageMarks();
		}

		@Override
		public Page2 getCurrentPage() {
			return (Page2) readingView.getShowingPagesView().getCurrentPage();
		}
		
		/**
		 * The current range's zero-based page index in the document.
		 */
		@Override
		public int getPageIndex() {
			return (int) document.measureRange(getCurrentPosition());
		}

		@Override
		public BookRange getCurrentPosition() {
			return currentPosition;
		}

		@Override
		public PageDrawable getPageDrawable() {
			return ((DocPageView) getCurrentPage().getView()).getPageDrawable();
		}

		public ReadingAnchor getReadingTrack() {
			return book.getReadingPosition().getAnchor();
		}

		/**
		 * Margins in pixels, chosen by host mode, device type and double-page layout. Top and
		 * bottom are 0 when the header or footer is hidden. For example, a phone with the header
		 * on and the footer off gets 18 dp sides, 24 dp top and 0 bottom.
		 */
		public Rect getPageMargins() {
			
			Rect margin = new Rect(0, 0, 0, 0);
			if (ReaderEnvironment.getInstance().isHostEnabled()) {
				if (isDoublePageLayout()) {
					margin.left = margin.right = CommonUtils.dp2px(getActivity(), 30);
					margin.top = CommonUtils.dp2px(getActivity(), isHeaderEnabled() ? 40 : 0);
					margin.bottom = CommonUtils.dp2px(getActivity(), isFooterEnabled() ? 40 : 0);
				} else {
					margin.left = margin.right = CommonUtils.dp2px(getActivity(), 40);
					margin.top = CommonUtils.dp2px(getActivity(), isHeaderEnabled() ? 40 : 0);
					margin.bottom = CommonUtils.dp2px(getActivity(), isFooterEnabled() ? 40 : 0);
				}
			} else {
				if (ReaderEnvironment.getInstance().isTabletDevice()) {
					if (isDoublePageLayout()) {
						margin.left = margin.right = CommonUtils.dp2px(getActivity(), 24);
						margin.top = CommonUtils.dp2px(getActivity(), isHeaderEnabled() ? 30 : 0);
						margin.bottom = CommonUtils.dp2px(getActivity(), isFooterEnabled() ? 30 : 0);
					} else {
						margin.left = margin.right = CommonUtils.dp2px(getActivity(), 20);
						margin.top = CommonUtils.dp2px(getActivity(), isHeaderEnabled() ? 30 : 0);
						margin.bottom = CommonUtils.dp2px(getActivity(), isFooterEnabled() ? 30 : 0);
					}
				} else {
					margin.left = margin.right = CommonUtils.dp2px(getActivity(), 18);
					margin.top = CommonUtils.dp2px(getActivity(), isHeaderEnabled() ? 24 : 0);
					margin.bottom = CommonUtils.dp2px(getActivity(), isFooterEnabled() ? 24 : 0);
				}
			}
			
			return margin;
		}

		/**
		 * Inner text margins; the header and footer settings do not affect them.
		 */
		public Rect getTextMargins() {
			
			Rect margin = new Rect(0, 0, 0, 0);
			if (ReaderEnvironment.getInstance().isHostEnabled()) {
				if (isDoublePageLayout()) {
					margin.left = margin.right = CommonUtils.dp2px(getActivity(), 30);
					margin.top = margin.bottom = CommonUtils.dp2px(getActivity(), 20);
				} else {
					margin.left = margin.right = CommonUtils.dp2px(getActivity(), 40);
					margin.top = margin.bottom = CommonUtils.dp2px(getActivity(), 20);
				}
			} else {
				// CUSTOM line spacing takes the stored custom margins as they are, without dp
				// conversion, ahead of the device checks.
				if (settings.getLineSpacing() == LineSpacing.CUSTOM) {
					margin.left = margin.right = settings.getCustomMarginHorizontal();
					margin.top = margin.bottom = settings.getCustomMarginVertical();
				} else if (ReaderEnvironment.getInstance().isTabletDevice()) {
					if (isDoublePageLayout()) {
						margin.left = margin.right = CommonUtils.dp2px(getActivity(), 32);
						margin.top = CommonUtils.dp2px(getActivity(), 31);
						margin.bottom = CommonUtils.dp2px(getActivity(), 31);
					} else {
						margin.left = margin.right = CommonUtils.dp2px(getActivity(), 30);
						margin.top = CommonUtils.dp2px(getActivity(), 34);
						margin.bottom = CommonUtils.dp2px(getActivity(), 31);
					}
				} else {
					margin.left = margin.right = CommonUtils.dp2px(getActivity(), 18);
					margin.top = CommonUtils.dp2px(getActivity(), 8);
					margin.bottom = CommonUtils.dp2px(getActivity(), 8);
				}
			}
			
			return margin;
		}
		
		/**
		 * The rect starts at readingView's screen location and spans the page width and height.
		 */
		public Rect getScreenRect() {
			int[] location = new int[2];
			readingView.getLocationOnScreen(location);
			
			return new Rect(location[0], location[1],
					location[0] + readingView.getPageWidth(),
					location[1] + readingView.getPageHeight());
		}

		@Override
		public ReadingSettings getSettings() {
			return settings;
		}

		@Override
		public void addEventListener(ReadingEventListener listener) {
			
			assert listener != null;
			// A listener already in the list is not added again, so each event reaches it once.
			if (positionListeners.contains(listener)) return;
			
			positionListeners.add(listener);
		}
		
		@Override
		public void removeEventListener(ReadingEventListener listener) {
			
			assert listener != null;
			positionListeners.remove(listener);
		}

		/**
		 * If the current page has marks, they are passed to updateAnnotations with true and the
		 * first message is shown. Otherwise a new bookmark for the current range is added and the
		 * second message is shown. The page is refreshed in both cases.
		 */
		@Override
		public void toggleBookmark() {
			LinkedList<Annotation> list = control.getPageMarks();
			if (list.size() > 0) {
				control.getBook().updateAnnotations(list, true);
				control.getReaderView().showMessage("成功移除书签");
			} else {
				control.getBook().addAnnotation(createBookmark());
				control.getReaderView().showMessage("成功添加书签");
			}
			control.refreshView();
		}
		
		@Override
		public void onReadingStart() {
			optionsController.dispatchDestroy();	
		}


		@Override
		public void onReadingStop() {
			optionsController.dispatchPause();	
		}

		@Override
		public boolean isTabletDevice() {
			return ReaderEnvironment.getInstance().isTabletDevice();
		}
		
		@Override
		public boolean isDoublePageLayout() {
			return readingView.isDoublePageLayout();
		}
		
		@Override
		public boolean isWideLayout() {
			return readingView.isWideLayout();
		}
		
		@Override
		public boolean isDoublePage() {
			return settings.isDoublePage();
		}
		
		public boolean isHeaderEnabled() {
			return settings.isHeaderVisible();
		}
		
		public boolean isFooterEnabled() {
			return settings.isFooterVisible();
		}
		
		@Override
		public boolean increaseFontSize() {
			int fontSize = settings.getFontSize();
			int newFontSize = settings.getNextFontSize(fontSize);
			// getNextFontSize returning the same or a smaller size means there is no larger step:
			// it returns false and changes nothing. Otherwise the size is stored, prefs are
			// committed and the document is re-laid out.
			if (newFontSize <= fontSize)
				return false;

			settings.setFontSize(newFontSize);
			ReaderEnvironment.getInstance().commitPrefs();
	
			document.setSettings(dispatchDestroy());
			refreshView();
			
			return true;
		}

		/**
		 * Mirror of increaseFontSize: returns false when getPrevFontSize gives no smaller size.
		 */
		@Override
		public boolean decreaseFontSize() {
			int fontSize = settings.getFontSize();
			int newFontSize = settings.getPrevFontSize(fontSize);
			if (newFontSize >= fontSize)
				return false;
			
			settings.setFontSize(newFontSize);
			ReaderEnvironment.getInstance().commitPrefs();

			document.setSettings(dispatchDestroy());
			refreshView();
			
			return true;
		}
		
		/**
		 * Compares references, so the return position counts as reachable unless it is the very
		 * same range object as the current one.
		 */
		@Override
		public boolean canReturn() {
			return loaded && returnPosition != null &&
				returnPosition != getCurrentPosition();
		}
		
		@Override
		public boolean canGoForward() {
			return loaded && forwardPosition != null &&
				forwardPosition != getCurrentPosition();
		}

		@Override
		public void rememberReturnPosition() {
			returnPosition = getCurrentPosition();
			forwardPosition = null;
		}

		/**
		 * Returns a 1-based page number, or 0 when the page count is below 1 (an online book with
		 * no chapters gives -1). A tile that is neither a BookRange nor a TilePage gives 0 + 1 =
		 * 1.
		 */
		@Override
		public int getPageNumber(Tile tile) {
			if (getPageCount() < 1)
				return 0;

			return (int) (tile instanceof BookRange ? document.measureRange((BookRange) tile)
					: tile instanceof TilePage ? document.measureLocation((TilePage) tile) : 0L) + 1;
		}

		/**
		 * Jumps to forwardPosition and makes the current range the return position. goForward does
		 * the reverse with returnPosition. For example, after rememberReturnPosition at A and a
		 * move to B, goForward targets A and stores B as forwardPosition.
		 */
		@Override
		public void goBack() {
			
			if (!canGoForward())
				return;

			BookRange current = getCurrentPosition();
			setInitialTarget(forwardPosition);
			
			returnPosition = current;
			forwardPosition = null;
		}

		@Override
		public void goForward() {
			if (!canReturn())
				return;
			

			BookRange current = getCurrentPosition();
			setInitialTarget(returnPosition);
			
			forwardPosition = current;
			returnPosition = null;
		}

		/**
		 * For example, with 50 pages, 70 clamps to 49 and -3 clamps to 0.
		 */
		@Override
		public void jumpToOffset(long pageIndex) {
			// A page past either end shows the first or the last page.
			setInitialTarget(document.rangeTo(Math.max(0, Math.min(pageIndex, document.getPageCount() - 1))));
		}
		
		@Override
		public void setInitialTarget(TilePage targetPage) {

			// Before loading, the target is only stored; deactivate reads it, and uses it directly
			// only if it is a TilePage.
			if (!loaded) {
				initialTarget = targetPage;
				return;
			}

			readingView.getShowingDocPresenter().setTarget(targetPage);
		}

		@Override
		public void setInitialTarget(BookRange range) {
			if (!loaded) {
				initialTarget = range;
				return;
			}
			
			readingView.getShowingDocPresenter().setTarget(range);
		}
		
		/**
		 * Any other Tile type is ignored.
		 */
		@Override
		public void setInitialTarget(Tile target) {
			if (target instanceof BookRange) {
				setInitialTarget((BookRange)target);
			} else if (target instanceof TilePage) {
				setInitialTarget((TilePage)target);
			} else if (target instanceof com.syteria.reader.domain.book.Box) {
				// A stretch of text (a search hit, a note): the page where it starts.
				setInitialTarget(((com.syteria.reader.domain.book.Box) target).getMin());
			}
		}
		
		@Override
		public void jumpToToc(TocNode tocNode) {
			
			setInitialTarget(findPosition(tocNode));
		}

		@Override
		public void goToLastPage() {
			
			if (book.isOnlineBook()) {
				setInitialTarget(getDocument().lastRange());
			} else {
				setInitialTarget(getDocument().lastRange());
			}
		}
		
		@Override
		public DocPageView getPageView(int x, int y) {
			return (DocPageView) readingView.getShowingPagesView().getPageViewAt(x, y);
		}

		/**
		 * Returns null when there is no page view at the point, the page is not ready, or
		 * getAnchorAt finds no anchor (negative index).
		 */
		@Override
		public GalleryView getGalleryAt(int x, int y) {
			
			DocPageView pageView = getPageView(x, y);
			if (pageView != null && pageView.isPageReady()) {
				int anchorIndex = pageView.getPageDrawable().getAnchorAt(new Point(x, y));
				if (anchorIndex < 0) return null;

				return pageView.getGalleryView(anchorIndex);
			}
			
			return null;
		}	
		
		@Override
		public void goUp() {

			optionsController.dispatchUp();
		}

		/**
		 * Commits prefs, then reapplies the flip effect, layout, reading settings and fonts before
		 * rebuilding the document's settings.
		 */
		@Override
		public void refreshState() {
			
			ReaderEnvironment.getInstance().commitPrefs();
			
			applyPageFlipEffect();
			applyLayoutSetting();
			refreshReadingSettings();
			loadFileNames();

			document.setSettings(dispatchDestroy());
			refreshView();
		}		

		@Override
		public void refreshPageState() {
			
			document.setSettings(dispatchDestroy());
			refreshView();
		}

		/**
		 * Same rebuild as setTheme, but it also reapplies brightness, which depends on night mode
		 * through getDismissMode and getScale.
		 */
		@Override
		public void setNightMode(boolean nightMode) {
			settings.setNightMode(nightMode);
			settings.applySettings();
			
			prepareSnapshot();
			
			document.setStyle(dispatchMenu());
			applyBrightnessSetting();
			readingView.setStatusColor(getStatusColor());
			refreshView();
			
			clearSnapshots();
		}

		@Override
		public boolean isNightMode() {
			
			return settings.isNightMode();
		}
		
		@Override
		public boolean isSmoothScroll() {
			
			return settings.isSmoothScroll();
		}

		/**
		 * Calls updateFlags(1, 0), the same call the scroll listener makes, then passes the text
		 * to startSearch through showMessage.
		 */
		@Override
		public void showScrollMessage(String format) {
			control.updateFlags(1, 0);
			showMessage(format);
		}

		/**
		 * Starting a search with an empty string is used as the clear.
		 */
		@Override
		public void clearSearch() {

			ReadingController controller = optionsController;
			controller.startSearch("");
		}

		
		public void showMessage(String format) {
			ReadingController controller = optionsController;
			controller.startSearch(format);
		}

		@Override
		public boolean isSearchVisible() {
			return optionsController.isSearchPanelVisible();
		}

		@Override
		public void closeSearch() {
			optionsController.hideSearchPanel();
		}

		@Override
		public void resumeSearch() {
			optionsController.dispatchBackPressed();
		}

		@Override
		public void pauseSearch() {
			optionsController.hideSearchPanel();
		}
		
		@Override
		public void releaseFonts() {
			FontsManager.getInstance().release();
		}
		
		/**
		 * Merges a new comment with the highlights it touches. The comment is widened to the start
		 * and end of the annotations that contain its ends. Non-bookmark annotations inside the
		 * widened range are then removed, and their content is appended to the comment's before it
		 * is added.
		 */
		@Override
		public void updateHighlightComment(HighlightComment comment) {
			
			Annotation[] annotations = getBook().getAnnotations();
			LinkedList<Annotation> overlaps = new LinkedList<Annotation>();
			
			Annotation beginOne = null;
			Annotation endOne = null;
			
			// The overlaps list gets every non-bookmark annotation; the range checks below only
			// choose beginOne and endOne. When several match, the last one in array order wins.
			for (Annotation annotation : annotations) {
				if (annotation instanceof Bookmark) continue;
				
				overlaps.add(annotation);
				
				Segment overlap = getDocument().createSelection((Leaf) annotation.getStart(),
						(Leaf) annotation.getEnd());

				if (overlap.contains(comment.getStart()) || annotation.getEnd().equals(comment.getStart())) {
					beginOne = annotation;
				}
				
				if (overlap.contains(comment.getEnd()) || annotation.getEnd().equals(comment.getEnd())) {
					endOne = annotation;
				}
			}
			
			if (beginOne != null) {
				comment.setStart(beginOne.getStart());
			}
			
			if (endOne != null) {
				comment.setEnd(endOne.getEnd());
			}
			
			// The comparator returns -1 when the left range contains the right one, 1 when it
			// starts earlier, and 0 otherwise. This order decides the order in which removed
			// contents are appended.
			Collections.sort(overlaps, new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					return compareRanges((Annotation)object1, (Annotation)object2);
				}

				public int compareRanges(Annotation leftOne, Annotation rightOne) {
					Segment left = getDocument().createSelection((Leaf)leftOne.getStart(),
							(Leaf) leftOne.getEnd());

					Segment right = getDocument().createSelection((Leaf)rightOne.getStart(),
							(Leaf) rightOne.getEnd());

					if (left.contains((Tile) right))
						return -1;

					if (left.getMin().isBefore(right.getMin()))
						return 1;

					return 0;
				}
			});

			// The selection is built from the widened start and end, so the stored range and the
			// removal test below use the merged bounds.
			Segment overlap = getDocument().createSelection((Leaf)comment.getStart(),
					(Leaf) comment.getEnd());
			
			comment.setRange(getDocument().resolveAnchor(overlap));
			
			LinkedList<Annotation> removals = new LinkedList<Annotation>();
			String content = "";
			
			for (Annotation annotation : overlaps) {
				if (annotation instanceof Bookmark) continue;

				// An annotation is removed when its start is inside the merged range and its end
				// is inside too or equals the comment's end. For example, a highlight fully inside
				// the merged range is removed and its content appended.
				if (overlap.contains(annotation.getStart()) &&
					(overlap.contains(annotation.getEnd()) ||
							comment.getEnd().equals(annotation.getEnd())))
				{
					content += ((HighlightComment)annotation).getContent();
					removals.add(annotation);
				}
			}
			getBook().updateAnnotations(removals, false);
			comment.setContent(comment.getContent() + content);
			getBook().addAnnotation(comment);
		}

		/**
		 * Paired calls are expected: each increase needs a matching decrease to unlock
		 * applySelection.
		 */
		@Override
		public void increaseAsteroidsCount() {
			asteroidsCount++;
		}

		@Override
		public void decreaseAsteroidsCount() {
			asteroidsCount--;
		}
		
		public boolean isLocked() {
			return asteroidsCount > 0;
		}

		@Override
		public void onTextAction(PageItem item, Rect margin) {
			
			ReadingController controller = optionsController;
			controller.onTextAction(item, margin);
		}

		/**
		 * Disables or re-enables the showing pages view.
		 */
		@Override
		public void disableScroll() {
			readingView.getShowingPagesView().setEnabled(false);
		}

		@Override
		public void enableScroll() {
			readingView.getShowingPagesView().setEnabled(true);
		}

		@Override
		public void onPlayTrigger(int type, PlayTrigger trigger) { }

		@Override
		public void onPageOpened(Document doc, PageDrawable page) { }

		@Override
		public void onPageClosed(Document doc, PageDrawable page) { }

		@Override
		public boolean isOpen() { return false; }

		@Override
		public void onItemChanged() { }
		
		@Override
		public void onItemsChanged() { }
		
	}
	
	/**
	 * A bookmark for the current range, whose content is an excerpt of at most 100 characters, or
	 * "" when there is none. Its uuid is set to the book id as a string.
	 */
	private Bookmark createBookmark() {
		
		String uri = getPageExcerpt();
		if (TextUtils.isEmpty(uri))
			uri = "";

		Bookmark bookmark = (Bookmark) Annotation.createBookmark(null);
		bookmark.setUuid(String.valueOf(control.getBook().getBookId()));
		bookmark.setContent(uri);
		bookmark.setStart(control.getCurrentPosition().getStart());
		bookmark.setEnd(control.getCurrentPosition().getEnd());
		
		return bookmark;
	}

	/**
	 * Reads the page drawable's text at its current position. It returns null when that text is
	 * null and cuts longer text to its first 100 characters.
	 */
	private String getPageExcerpt() {
		String uri = control.getPageDrawable().getTextOf(control.getPageDrawable().getCurrentPosition());
		if (uri == null) return null;

		if (uri.length() > 100) {
			uri = uri.substring(0, 100);
		}
		
		return uri;
	}
	
	/**
	 * The stored layout mode is passed straight to the host's goToPage.
	 */
	private void applyLayoutSetting() {
		
		int mode = settings.getLayoutMode();
		getReaderHost().goToPage(mode);
	}
	
	private void applyBrightnessSetting() {
					
		// Both calls read the control, so in night mode the landscape dismiss mode and scale
		// apply.
		getReaderHost().addAppCallback(control.getDismissMode());
		// The options panel's brightness: the window's in MANUAL mode, the system's otherwise.
		getReaderHost().setBrightness(control.getDismissMode() == DismissMode.MANUAL ? control.getScale() : -1f);
		// Fullscreen follows night mode.
		getReaderHost().setFullScreen(control.isNightMode());
	}
	
	/**
	 * Sets manual mode at brightness 0.0. In deactivate it runs just before
	 * applyBrightnessSetting, which sets both again from the settings.
	 */
	protected void applyFlipMode() {
		
		getReaderHost().addAppCallback(DismissMode.MANUAL);
		getReaderHost().setBrightness(0.0f);
	}
	
	/**
	 * Asks the host to reload the page.
	 */
	protected void refreshReadingSettings() {
		
		settings.isDoublePage();
		
		getReaderHost().reloadPage();
	}

	/**
	 * SLIDE_OUT maps to the matching style; every other animation setting uses TRANSLATION.
	 */
	private void applyPageFlipEffect() {

		if (control.getSettings().getPageAnimation() == PageAnimation.SLIDE_OUT) {
			control.setPageFlippingEffect(PageAnimationStyle.SLIDE_OUT);
		} else {
			control.setPageFlippingEffect(PageAnimationStyle.TRANSLATION);
		}
	}
	
	/**
	 * The notify* methods each call one ReadingEventListener method, passing the control first,
	 * for every listener in order.
	 */
	private void notifyPositionChanged(BookRange oldRange, BookRange newRange) {
		for (ReadingEventListener listener : positionListeners) {
			listener.onRangeChanged(control, oldRange, newRange);
		}
	}
	
	/**
	 * The flag change is passed on through onPageSizeChanged.
	 */
	private void notifyScroll(int oldFlags, int curFlags) {
		for (ReadingEventListener listener : positionListeners) {
			listener.onPageSizeChanged(control, oldFlags, curFlags);
		}
	}
	
	private void notifyZoom(float zoomRatio) {
		for (ReadingEventListener listener : positionListeners) {
			listener.onBrightnessChanged(control, zoomRatio);
		}
	}

	private void notifyPosition(long position) {
		for (ReadingEventListener listener : positionListeners) {
			listener.onTimeChanged(control, position);
		}
	}
	
	/**
	 * Returns at the first failing check. The prompt needs flag 1 set, the READING pref
	 * "reading_prompt_font" unset, an online book, font support, no custom fonts, a network
	 * connection and the environment's second-open state.
	 */
	private void maybeShowFontPrompt() {
		if (!control.hasFlag(1))
			return;

		if (ReaderEnvironment.getInstance().getBoolean(
				ReaderEnvironment.PrefScope.READING, "reading_prompt_font", false))
			return;

		if (!book.isOnlineBook())
			return;

		if (!FontsManager.getInstance().isSupported())
			return;

		if (FontsManager.getInstance().hasCustomFonts())
			return;

		if (!NetworkMonitor.getInstance().isConnected())
			return;

		if (!ReaderEnvironment.getInstance().isSecondOpenBook())
			return;

		FontsManager.getInstance().selectFont(getActivity(), new FontsManager.FontSelector() {
		});
	}

	/**
	 * Looks up the ReaderView in the context on every call.
	 */
	protected ReaderView getReaderHost() {
		return getContext2().getComponent(ReaderView.class);
	}

	public void commitDocumentIfOpen() {
	}

	protected final void setPagingEnabled(boolean force) {
		
		readingView.setPagingEnabled(force);
	}

	/**
	 * Keeps the page background bitmap in step with the page size: one bitmap per page, half the
	 * view's page width in double-page layout. The bitmap is rebuilt only when its size changes,
	 * but is repainted on every call so theme changes show.
	 */
	protected final void prepareSnapshot() {
		int pageWidth = control.isDoublePageLayout() ?
				readingView.getPageWidth() / 2 : readingView.getPageWidth();
		int pageHeight = readingView.getPageHeight();
		// A size change recycles the old bitmap and creates a new one. Because the holder is
		// shared, existing TiledDrawables pick it up on their next draw.
		if (!pageBitmaps.hasValue() ||
				pageBitmaps.get().getWidth() != pageWidth ||
				pageBitmaps.get().getHeight() != pageHeight) {
			if (pageBitmaps.hasValue()) {
				pageBitmaps.get().recycle();
			}
				
			pageBitmaps.set(BitmapCache.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565));
		}
		
		drawBackground(pageBitmaps.get());
	}

	/**
	 * Dark themes, night mode included, get white at alpha 51. A custom theme uses the background
	 * color itself, and every other theme gets black at alpha 78.
	 */
	protected final int getStatusColor() {
		
		int color;
		if (isDarkTheme()) {
		    color = Color.argb(51, 255, 255, 255);
		} else if (isCustomBackground()) {
			color = settings.getBackgroundColor();
		} else{
		    color = Color.argb(78, 0, 0, 0);
		}
		
		return color;
	}
	
	/**
	 * Paints the settings' background drawable over the whole bitmap.
	 */
	protected final void drawBackground(Bitmap bitmap) {

		assert bitmap != null;
		
		Canvas canvas = new Canvas(bitmap);
		Drawable backgroundDrawable = settings.getBackground();
		backgroundDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		backgroundDrawable.draw(canvas);
	}
		
	/**
	 * Night mode overrides the theme, so a custom theme does not count while it is on.
	 */
	protected final boolean isCustomBackground() {
		if (control.isNightMode()) return false;
		
		return settings.getTheme() == ThemeMode.CUSTOM;
	}

	/**
	 * Night mode is always dark. The light list is THEME0, THEME1, THEME5, THEME7 and CUSTOM;
	 * every other theme, including any not listed, counts as dark.
	 */
	protected final boolean isDarkTheme() {
		
		if (control.isNightMode()) return true;
		
		switch (settings.getTheme()) {
			case THEME1:
			case THEME5:
			case THEME7:
			case THEME0:
			case CUSTOM:
				return false;
				
			case THEME2:
			case THEME3:
			case THEME4:
			case THEME6:
			default:
				return true;
		}
	}

	/**
	 * Returns a fixed color in night mode and a per-theme color otherwise; themes not handled
	 * below stay black.
	 */
	protected int getTextColor() {
		
		int textColor = Color.BLACK;
		if (getControl().isNightMode()) {
			return Color.rgb(156, 103, 27);
		}
		
		switch (getControl().getTheme()) {
		
			// Each RGB channel of the background is inverted and alpha is dropped. For example,
			// 0xFFF0E0C0 gives rgb(0x0F, 0x1F, 0x3F).
			case CUSTOM:
				int color = getControl().getBackgroundColor();
				textColor = Color.rgb(
						((color & 0xFF0000) >> 16) ^ 0xFF,
						((color & 0xFF00) >> 8) ^ 0xFF,
						((color & 0xFF) >> 0) ^ 0xFF);
			break;
				
			case THEME2:
				textColor = Color.rgb(0xE7, 0x8F, 0x40);
				break;
			case THEME0:
				textColor = Color.rgb(0xD1, 0x7B, 0x1F);
				break;

			case THEME1:
				textColor = Color.rgb(170, 103, 14);
				break;

			case THEME5:
			textColor = Color.rgb(183, 95, 9);
			break;

			case THEME7:
				textColor = Color.rgb(194, 94, 14);
				break;

			case THEME3:
				textColor = Color.rgb(227, 188, 68);
				break;

			case THEME4:
				textColor = Color.rgb(0xD8, 0x8F, 0x28);
				break;

			case THEME6:
				textColor = Color.rgb(249,183,7);
				break;

			default:
				break;
		}
		
		return textColor;
	}
	
	/*
	 * resources
	 */

	protected final void loadFileNames() {
		
		// The map is cleared and rebuilt from ReaderSettings' font name. Both entries come from
		// the same path, so the map ends with one entry and firstName equals secondName.
		pathsByName.clear();
		
		onResetState();
		
		onInitState();
		
		File file = new File(ReaderSettings.getInstance().getFontName());
		File file2 = new File(ReaderSettings.getInstance().getFontName());
		pathsByName.put(file.getName(), file.getAbsolutePath());
		pathsByName.put(file2.getName(),file2.getAbsolutePath());
		firstName=file.getName();
		secondName=file2.getName();
		
	}
	
	protected final void onResetState() {
	}

	protected final void onInitState() {
	}
	
	/**
	 * Draws the holder's current bitmap repeatedly across its bounds' width at y = 0. It reads the
	 * holder on every draw, so a bitmap replaced by prepareSnapshot shows without rebuilding the
	 * drawable.
	 */
	private static class TiledDrawable extends Drawable {

		private final Holder<Bitmap> pageBitmaps;

		public TiledDrawable(Holder<Bitmap> pageBitmaps)  {
			
			this.pageBitmaps = pageBitmaps;
		}

		@Override
		public void draw(Canvas canvas) {
			
			int left = getBounds().left;
			int right = getBounds().right;

			// For example, bounds 0..1600 with an 800 px bitmap draw it at x = 0 and x = 800.
			for (int i = left; i < right; i += pageBitmaps.get().getWidth()) {
				canvas.drawBitmap(pageBitmaps.get(), i, 0, null);
			}
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {

		}

		@Override
		public int getOpacity() {
			return 255;
		}
	}

	/**
	 * Collects tasks and runs them together once the pages are settled. The queue registers with
	 * IdleScheduler only when the first task arrives. isReady returns true while work is still
	 * under way, and drains the queue and returns false when it is settled.
	 */
	private class IdleTaskQueue implements IdleCondition {
		protected LinkedList<Runnable> q = new LinkedList<Runnable>();

		/**
		 * Runs every queued task now, whatever the view's state.
		 */
		public void runPending() { drainQueue(); }

		/**
		 * Scheduling happens only on the empty-to-non-empty step. For example, posting A schedules
		 * the queue, posting B does not, and both run in the same drain.
		 */
		public void post(Runnable task) {
			if (q.isEmpty()) {
				IdleScheduler.schedule(this);
			}

			q.addLast(task);
		}

		@Override
		public boolean isReady() {
			// Once the document is closed, the checks are skipped and the tasks run right away.
			if (!document.isClosed()) {
				PagesView pagesView = readingView.getShowingPagesView();
				// Any scroll that is not IDLE keeps the tasks waiting.
				if (pagesView.getScrollState() != LinearScrollView2.ScrollState.IDLE) return true;
				
				PagesView.PageSlot topPage = pagesView.getCurrentPage();
				
				View[] pageViews = pagesView.getPageViews();
				for (int i = 0; i < pageViews.length; i ++) {
					DocPageView pageView = (DocPageView) pageViews[i];
					PageDrawable pageDrawable = pageView.getPageDrawable();
					if (pageDrawable != null &&	
						!pageDrawable.isLoadCancelled() &&
						!pageDrawable.isPageLoaded()) return true;

					// Without a current page, only the load check applies.
					if (topPage == null) continue;

					if (topPage.getView() == pageView) {
						if (pageDrawable != null && pageDrawable.isInvalidated()) return true;
					}
				}
				// The navigator being the active child also keeps the tasks waiting.
				if(navigator.isActiveChild()){
					return true;
				}
			}

			// Reached only when nothing is busy: the tasks run and false is returned.
			drainQueue();
			return false;
		}

		private void drainQueue() {
			LinkedList<Runnable> tasks = q;
			// A fresh list is swapped in before running, so a task that posts again (as close's
			// wait loop does) lands in an empty list and schedules a new idle check.
			q = new LinkedList<Runnable>();

			for (Runnable task : tasks) {
				task.run();
			}
		}
	}
}
