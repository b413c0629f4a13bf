/*
 * Runs the reading screen on top of a ReadingView: it registers the page gestures, steps through
 * search results, opens and closes the menu, plays audio and video, and shows the annotation
 * dialogs, while book work goes to the ReadingFeature. Subclasses supply the menu through
 * getActiveChild(), which the constructor calls once. A counter, scrollLockCount, turns page
 * scrolling off while it is above zero. Construction and onStop raise it and onStart lowers it;
 * while it is positive, exit() returns true and the key, menu and back handlers step aside. The
 * inner ReadingActionListener takes the callbacks from the registered gestures and turns them into
 * popups, dialogs, players and overlays.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.DismissMode;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.app.PageNode;
import com.syteria.core.async.IdleScheduler;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.IdleCallback;
import com.syteria.core.ui.ReadingItem;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ReaderView;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.domain.book.BrowserView;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.GifPage;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.domain.book.ParagraphModel;
import com.syteria.reader.domain.book.RegionModel;
import com.syteria.reader.domain.book.AudioHitArea;
import com.syteria.reader.domain.book.SearchItem;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.CommentColorPicker;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.ui.account.SharePageController;
import com.syteria.reader.ui.general.BalloonDialog;
import com.syteria.reader.ui.general.OverlayStack;
import com.syteria.reader.ui.reading.gesture.CommentTouchHandler;
import com.syteria.reader.ui.reading.gesture.ContentSelectHandler;
import com.syteria.reader.ui.reading.gesture.DragGestureHandler;
import com.syteria.reader.ui.reading.gesture.PageTapGesture;
import com.syteria.reader.ui.reading.gesture.EdgeTapGestureHandler;
import com.syteria.reader.ui.reading.gesture.ElementGesture;
import com.syteria.reader.ui.reading.gesture.GalleryGesture;
import com.syteria.reader.ui.reading.gesture.GalleryTouchHandler;
import com.syteria.reader.ui.reading.gesture.MultiTouchGestureHandler;
import com.syteria.reader.ui.reading.gesture.PageBitmapGesture;
import com.syteria.reader.ui.reading.gesture.PageSwipeGesture;
import com.syteria.reader.ui.reading.gesture.ParagraphGesture;
import com.syteria.reader.ui.reading.gesture.RegionGesture;
import com.syteria.reader.ui.reading.gesture.TwoFingerScrollGesture;
import com.syteria.reader.ui.reading.gesture.VideoTapGestureHandler;
import com.syteria.reader.ui.reading.gesture.WordGesture;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;
import com.syteria.util.CommonUtils;

import pl.droidsonroids.gif.GifImageView;

abstract class ReadingController extends OverlayStack {

	/**
	 * Index of the current search result in searchManager; -1 means no result has been chosen yet,
	 * so "next" first asks for result 0.
	 */
	private int searchIndex = -1;
	/**
	 * Nesting count of scroll locks: scrolling goes off on the step from 0 to 1 and back on on the
	 * step from 1 to 0, so paired lock/unlock calls may nest.
	 */
	private int scrollLockCount = 0;

	protected final ReadingFeature readerController;
	protected final ReadingView readingView;
	protected final SearchView2 searchManager;
	private final View searchPanel;

	protected final ReadingMenuBase toolbar;
	private final ReadingActionListener gestureListener;
	private final VideoPlayerOverlay videoPlayer;
	/**
	 * Created on the first region tap and then reused.
	 */
	private ReadingHintPresenter noteView = null;
	private ReadingAudioManager audioPlayer;
	/**
	 * Cleared, together with menuDismissed, when the menu's fade-out ends in canGoBackFrom.
	 */
	protected boolean busy = false;
	/**
	 * Set the first time handleNavigateUp dismisses the focused menu, so a repeat call does not
	 * dismiss it twice before the fade-out resets it.
	 */
	protected boolean menuDismissed = false;
	protected ReadingAudioController autoFlipper = null;
	protected ReadingNavigationController paraAudioManager = null;
	private SharePageController noteDialog = null;
	private TextSelectionMenu selectionMenu = null;
	private ParagraphAudioController readingMenu = null;
	private FrameLayout audioFrame;
	private ImageView audioImage;
	private ProgressBar audioProgress;

	/**
	 * Full-screen view for a selected page bitmap, inflated on first use and then removed and
	 * re-added each time.
	 */
	private View codeBlockView;
	private ImageView codeBlockImage;

	public ReadingController(ComponentHost host, ReadingFeature controller, ReadingView view) {
		super(host);
		readerController = controller;
		readingView = view;
		searchPanel = readingView.findViewById(R.id.reading__reading_view__search_panel);
		// The subclass menu is fetched here, before any other field that depends on it is built.
		toolbar = getActiveChild();

		// The menu view lives inside readingView from the start but stays hidden; acceptsMenu
		// brings it to the front when it is opened.
		toolbar.getContentView().setVisibility(View.INVISIBLE);
		readingView.addView(toolbar.getContentView());

		// A tapped result closes the search UI: in host mode it pauses the menu, otherwise it pops
		// the search overlay. The panel is then shown for that result once the UI is idle.
		searchManager = new DefaultSearchSession(getContext2(), new SearchView2.OnResultClickListener() {
			@Override
			public void onResultClick(int index) {
				if(ReaderEnvironment.getInstance().isHostEnabled()) {
					toolbar.dispatchPause();
				} else {
					removeOverlay(searchManager);
				}
				searchIndex = index;

				// Waiting for idle lets the search UI close first, and only then does
				// dispatchBackPressed highlight the result and fade the panel in.
				IdleScheduler.runWhenIdle(new IdleCallback() {

					@Override
					public boolean onIdle() {
						dispatchBackPressed();
						return false;
					}

				});
			}
		});
		// One listener object serves every gesture callback below, and the selection menu and
		// paragraph navigation get it as well.
		gestureListener = new ReadingActionListener();
		selectionMenu = new TextSelectionMenu(host, controller, view, gestureListener);
		videoPlayer = new VideoPlayerOverlay(getContext2(), controller, view);
		audioPlayer = new ReadingAudioManager(getContext2(), controller, view);
		paraAudioManager = new ReadingNavigationController(getContext2(), view);
		paraAudioManager.setNoteListener(gestureListener);
		autoFlipper = new ReadingAudioController(host, controller, view, toolbar);
		readingMenu = new ParagraphAudioController(host, controller, view);
		// Features are added in this order to readingView, which keeps them in that order.
		addFeature(selectionMenu.getGesture());
		addFeature(new TwoFingerScrollGesture());
		addFeature(new MultiTouchGestureHandler(paraAudioManager));
		addFeature(new DragGestureHandler(controller, new BookmarkGestureHandler(getContext2(), controller, view)));
		addFeature(new GalleryTouchHandler(getActivity(), controller));
		addFeature(new CommentTouchHandler(controller));
		addFeature(new WordGesture(controller));
		addFeature(new PageSwipeGesture(controller));
		addFeature(new VideoTapGestureHandler(controller));
		addFeature(new RegionGesture(controller));
		addFeature(new PageBitmapGesture(controller));
		addFeature(new ParagraphGesture(controller));
		addFeature(new ElementGesture(controller));
		addFeature(new ContentSelectHandler(controller));
		addFeature(new GalleryGesture(controller));
		addFeature(videoPlayer.getControlsPanel());
		// The page zones' taps (centre: the menu, sides: a page turn) come after the element
		// gestures, so a link, audio area, video or picture under the finger takes its tap alone.
		addFeature(new EdgeTapGestureHandler(controller));
		addFeature(new PageTapGesture(controller));

		// The same listener also gets the view's own reading gestures.
		view.setReadingGestureListener(gestureListener);

		// Takes the first scroll lock; onStart releases it, so scrolling stays off until the
		// controller has started.
		dispatchResume();

		// A tap on the panel background closes it and removes the current result's highlight.
		searchPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSearchPanel();
			}

		});

		searchPanel.findViewById(R.id.reading__reading_view__search_prev).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stepping back from index 3 asks for result 2. A null result means there
						// is nothing before it, so the user sees a message and the index stays the
						// same.
						SearchItem searchItem = searchManager.getResult(searchIndex - 1);
						if (searchItem == null) {
							getContext2().getComponent(ReaderView.class).showMessage(
									getString2(R.string.reading__search_next_view__search_reach_first_match));
						} else {
							//后一项取消高亮
							SearchItem beforeItem = searchManager.getResult(searchIndex);
							// Highlight moves from the old result to the new one before the reader
							// jumps there, so only one search highlight is shown at a time.
							readerController.removeHighlight(beforeItem.range, ReadingIcon.SELECTION_HIGHLIGHT_RECT);
							//高亮显示
							readerController.addHighlight(searchItem.range, ReadingIcon.SELECTION_HIGHLIGHT_RECT);
							//滚动到搜索页面
							readerController.setInitialTarget(searchItem.range);

							// The index changes only after a successful move; at the first match
							// it stays where it is.
							searchIndex--;
						}
					}

				});
		// Going back to the search bar hides the panel first, which also removes the current
		// highlight.
		searchPanel.findViewById(R.id.reading__reading_view__show_search_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideSearchPanel();
						pushOverlay(searchManager);
					}

				});
		searchPanel.findViewById(R.id.reading__reading_view__search_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forward step: index 3 asks for result 4.
				SearchItem item = searchManager.getResult(searchIndex + 1);
				if (item == null) {
					// While the search is still running, a missing next result may simply not be
					// found yet, so the "last match" message is held back.
					if (searchManager.isSearching()) {
						return;
					}

					getContext2().getComponent(ReaderView.class).showMessage(
							getString2(R.string.reading__search_next_view__search_reach_last_match));
				} else {
					//前一项取消高亮
					SearchItem beforeItem = searchManager.getResult(searchIndex);
					readerController.removeHighlight(beforeItem.range, ReadingIcon.SELECTION_HIGHLIGHT_RECT);
					//高亮显示
					readerController.addHighlight(item.range, ReadingIcon.SELECTION_HIGHLIGHT_RECT);
					//滚动到搜索页面
					readerController.setInitialTarget(item.range);
					// Moves forward only after the highlight and jump to the new result are done.
					searchIndex++;
				}
			}
		});
	}

	public void dispatchUp() {
		// Delegates the "up" action to paragraph navigation.
		paraAudioManager.deactivate();
	}

	public void startSearch(String keyword) {
		// A null or empty keyword becomes "", so the search view always gets a non-null query.
		if (!TextUtils.isEmpty(keyword)) {
			searchManager.setQueryText(keyword);
		} else {
			searchManager.setQueryText("");
		}
		if(ReaderEnvironment.getInstance().isHostEnabled()) {	
			// The menu is paused first if enter() reports true, then search opens.
			if(toolbar.enter()) {
				toolbar.dispatchPause();
			}
			// In host mode search opens as a balloon anchored under the menu's search button,
			// offset by 2dp converted to pixels; otherwise it opens as a full overlay.
			pushBalloon(searchManager, toolbar.findView(R.id.reading__reading_menu_view__search), Gravity.BOTTOM, DensityUtil.dp2px(getContext2(), 2.0f));
		} else {
			if(toolbar.enter()) {
				toolbar.dispatchPause();
			}
			pushOverlay(searchManager);
		}
	}

	/**
	 * True while the search view is on the overlay stack; canGoBackFrom uses this to pop the
	 * search balloon.
	 */
	public boolean dispatchMenu() {
		return hasOverlay(searchManager);
	}

	public void addFeature(ReadingItem feature) {
		readingView.addReadingFeature(feature);
	}

	public ReadingItem[] getFeaturesByClass(Class<?>... classes) {
		return readingView.getReadingFeatures(classes);
	}

	public ReadingItem[] findFeatures(ReadingItem... items) {
		return readingView.findReadingFeatures(items);
	}

	public ReadingItem[] removeFeatures(ReadingItem... items) {
		return readingView.removeReadingFeatures(items);
	}

	public void dispatchDestroy() {
		// When paragraph navigation reports an active child it is handled and the overlays are
		// kept; only otherwise are all overlays cleared.
		if (paraAudioManager.getActiveChild()) {
			paraAudioManager.activate();
			return;
		} else {
			clearOverlays();
		}
	}

	public void dispatchResume() {
		// Raises the lock count; scrolling is switched off only by the first lock, so nested locks
		// leave it off.
		scrollLockCount++;
		if (scrollLockCount == 1) {
			readingView.getShowingPagesView().getScrollDetector().setScrollEnabled(false);
		}
	}

	public void dispatchPause() {
		// Lowers the lock count; scrolling comes back only when the last lock is released.
		scrollLockCount--;
		if (scrollLockCount == 0) {
			readingView.getShowingPagesView().getScrollDetector().setScrollEnabled(true);
		}
	}

	public boolean exit() {
		// Reports whether any scroll lock is held; key, menu and back handling all give way while
		// it is.
		if (scrollLockCount > 0) {
			return true;
		}

		return false;
	}

	public void onTextAction(PageItem page, Rect rect) {
		// Opens the share popup for the given page and rectangle, the same as a selection gesture.
		gestureListener.onSelect(page, rect);
	}

	void dispatchBackPressed() {
		// Shows the panel for the current result: re-applies its highlight and jumps to it when
		// the index points at a result, and fades the panel in either way.
		SearchItem searchItem = searchManager.getResult(searchIndex);
		if (searchItem != null) {
			readerController.addHighlight(searchItem.range, ReadingIcon.SELECTION_HIGHLIGHT_RECT);
			readerController.setInitialTarget(searchItem.range);
		}
		searchPanel.setVisibility(View.VISIBLE);
		DensityUtil.fadeIn(searchPanel, null);
	}

	void hideSearchPanel() {
		// Takes the current result's highlight off before hiding the panel, so no search highlight
		// stays on the page.
		SearchItem searchItem = searchManager.getResult(searchIndex);
		if (searchItem != null) {
			readerController.removeHighlight(searchItem.range, ReadingIcon.SELECTION_HIGHLIGHT_RECT);
		}
		searchPanel.setVisibility(View.GONE);
		DensityUtil.fadeOut(searchPanel, null);

	}

	boolean isSearchPanelVisible() {
		return (searchPanel.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onStart(boolean returning) {
		// On a return start each child controller is added again and brought to the front, in this
		// fixed order.
		if (returning) {
			addChild(selectionMenu);
			bringToFront(selectionMenu);
			addChild(paraAudioManager);
			bringToFront(paraAudioManager);
			addChild(autoFlipper);
			bringToFront(autoFlipper);
			addChild(readingMenu);
			bringToFront(readingMenu);
			addChild(videoPlayer);
			bringToFront(videoPlayer);
			addChild(audioPlayer);
			bringToFront(audioPlayer);
		}
		// Releases the lock taken in the constructor or in onStop, so scrolling is on while
		// started.
		dispatchPause();
	}

	@Override
	protected void onStop() {
		// Locks scrolling again while stopped, matching the release in onStart.
		dispatchResume();
	}

	protected abstract ReadingMenuBase getActiveChild();

	@Override
	protected boolean handleFallbackBack() {
		// Back checks run in order and the first match consumes the key. A set 1 << 5 flag is
		// cleared, and clearing it is all this back press does.
		if (readerController.hasFlag(1 << 5)) {
			readerController.updateFlags(0, 1 << 5);
			return true;
		}
		// A held scroll lock consumes back with no further action.
		if (this.exit()) {
			return true;
		}
		if (isSearchPanelVisible()) {
			hideSearchPanel();
			return true;
		}
		// If enter() reports true, back pauses the menu instead of leaving the screen.
		if (toolbar.enter()) {
			toolbar.dispatchPause();
			return true;
		}
		return super.handleFallbackBack();
	}

	@Override
	protected boolean onKeyDown(int keyCode, KeyEvent event) {
		// While scrolling is locked the key is passed on and nothing is paged.
		if (this.exit()) {
			return false;
		}
		if (readerController.hasFlag(1 << 4)) {
			return false;
		}
		// With flag 1 the keys turn pages; with flag 2 they scroll instead. Up and left go
		// backward, down and right go forward.
		if (readerController.hasFlag(1)) {
			switch (keyCode) {
			// Volume keys turn pages only when volume-key paging is on; otherwise the break falls
			// through to false and the key is not consumed.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (readerController.isVolumeKeyPagingEnabled()) {
					readerController.pageBackward();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				readerController.pageBackward();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (readerController.isVolumeKeyPagingEnabled()) {
					readerController.pageForward();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				readerController.pageForward();
				return true;
			}
		} else if (readerController.hasFlag(2)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (readerController.isVolumeKeyPagingEnabled()) {
					// The same key mapping as above, but each key scrolls with null arguments
					// instead of turning a page.
					readerController.scrollBackward(null, null);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				readerController.scrollBackward(null, null);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (readerController.isVolumeKeyPagingEnabled()) {
					readerController.scrollForward(null, null);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				readerController.scrollForward(null, null);
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.exit()) {
			return false;
		}
		// Both volume keys are consumed on release as well when volume-key paging is on, so
		// neither half of the press reaches other handlers.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (readerController.isVolumeKeyPagingEnabled()) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	protected boolean acceptsMenu() {
		if (this.exit()) {
			return false;
		}

		// The menu opens only with no scroll lock, no overlay, an unlocked reader and no active
		// paragraph navigation; any of these refuses it.
		if (this.getOverlayCount() > 0) {
			return false;
		}

		if (readerController.isLocked()) {
			return false;
		}
		if (paraAudioManager.getActiveChild()) {
			return false;
		}
		// The menu view must be raised above the page content and any views added later, such as
		// the audio frame and code block.
		toolbar.exit();
		readingView.bringChildToFront(toolbar.getContentView());
		return true;
	}

	/**
	 * Same checks as acceptsMenu, but on success it opens the reading options sub-menu rather than
	 * just raising the menu view.
	 */
	public boolean enter() {
		if (this.exit()) {
			return false;
		}

		if (this.getOverlayCount() > 0) {
			return false;
		}

		if (readerController.isLocked()) {
			return false;
		}
		if (paraAudioManager.getActiveChild()) {
			return false;
		}

		this.toolbar.exit();
		this.toolbar.showSubMenu(new ReadingOptionsPanel(this.getContext2()), null);

		return true;
	}

	public void deactivate() {
		this.handleNavigateUp();
	}

	@Override
	protected boolean handleNavigateUp() {
		// Always reports the step as handled. When the menu has focus, the first call pauses it;
		// later calls do nothing until the fade-out resets menuDismissed.
		if (toolbar.isFocused()) {
			if (!menuDismissed) {
				menuDismissed = true;
				toolbar.dispatchPause();
			}

			return true;
		}
		return true;
	}

	@Override
	protected boolean acceptsFocus() {
		// Focus follows the menu's own focus state; activate() uses this to choose between closing
		// and opening.
		return toolbar.isFocused();
	}

	@Override
	protected boolean canGoBackFrom(PageNode node) {
		// For nodes that contain the menu, back is always consumed. The teardown runs only when no
		// animation is attached to the menu view, so a back press during the fade does not start a
		// second one.
		if (node.hasDescendant(toolbar)) {
			if (toolbar.getContentView().getAnimation() == null) {
				if (dispatchMenu()) {
					// In host mode search is a balloon tied to the menu, so it is removed together
					// with the menu.
					if (ReaderEnvironment.getInstance().isHostEnabled()) {
						removeOverlay(searchManager);
					}
				}
				readerController.enableScroll();
				toolbar.dispatchPause();
				DensityUtil.fadeOut(toolbar.getContentView(), new Runnable() {

					@Override
					public void run() {
						// The overlay is removed and the menu flags reset only after the fade
						// finishes, so the menu stays on screen for the whole animation.
						removeOverlay(toolbar);
						busy = false;
						menuDismissed = false;
					}

				});
			}
			return true;
		}
		return super.canGoBackFrom(node);
	}

	public void playAudio(QzAudioInfo audioInfo, int objType) {
		// Plays without the on-page frame that onElementSelected drives; the callbacks here take
		// no action.
		audioPlayer.play(audioInfo, objType, new ReadingAudioManager.AudioControlListener() {

			@Override
			public void onPlayStopped() {
			}

			@Override
			public void onPlayPaused() {
			}

			@Override
			public void onPlayStarted() {
			}
		});
	}

	public void prepareAudio(QzAudioInfo audioInfo) {
		// Asks the audio manager to stop playback if this audio is what it is playing.
		audioPlayer.stopIfPlaying(audioInfo);
	}

	public void showCallout(QzMultiCalloutViewBrowser.AudioListener l) {
		audioPlayer.addCalloutListener(l);
	}

	public void hideCallout(QzMultiCalloutViewBrowser.AudioListener l) {
		audioPlayer.removeCalloutListener(l);
	}

	public void onVideoSelected(QzVideoInfo info, Rect bounds, int index) {
		gestureListener.onVideoTap(info, bounds, index);
	}

	public void activate() {
		// Toggle: a focused menu is dismissed, otherwise the menu is opened, subject to the
		// acceptsMenu checks.
		if (this.acceptsFocus()) {
			this.deactivate();
		} else {
			this.acceptsMenu();
		}
	}

	/**
	 * One object implements every gesture and popup callback interface, so all touch results pass
	 * through here to the outer controller's state.
	 */
	private class ReadingActionListener
			implements PageSwipeGesture.PageAnimationProvider, TextSelectionListener,
			TwoFingerScrollGesture.ScrollListener, PageBitmapGesture.BitmapListener,
			ElementGesture.ElementListener, RegionGesture.RegionListener, WordGesture.WordListener,
			ParagraphGesture.ParagraphListener, ContentSelectHandler.SelectListener,
			VideoTapGestureHandler.VideoTapListener, EdgeTapGestureHandler.EdgeTapListener,
			CommentTouchHandler.CommentTapListener, SharePopupView.ShareListener {

		@Override
		public void onSelect(PageItem page, Rect bounds) {
			SharePopupView menu = new SharePopupView(getContext2(), readerController.getBook(), page, this);
			// The popup is placed using the selection rectangle mapped into screen coordinates.
			menu.show(readerController.mapRectToScreen(bounds));
		}

		@Override
		public void onRegionSelected(RegionModel region, Rect bounds, int objType) {
			if (noteView == null) {
				noteView = new ReadingHintPresenter(getActivity(), readerController);
			}

			// Region bounds are converted to screen coordinates relative to the visible pages view
			// before the hint is shown.
			noteView.showIfIdle(region, CommonUtils.toScreenRect(readingView.getShowingPagesView(), bounds));
		}

		@Override
		public void onVideoTap(QzVideoInfo info, Rect bounds, int index) {
			// The page's media icon is swapped for a transparent drawable while the video overlay
			// covers it; onClose puts the saved icon back.
			DocPageView view = (DocPageView) readerController.getCurrentPage().getView();
			final Drawable icon = view.getMediaDrawable(index);
			view.setMediaDrawable(index, new ColorDrawable(0));
			// Background playback is paused for the video and resumed when it closes.
			ReaderAppBase.getInstance2().getBackgroundPlayer().pause();
			videoPlayer.playVideo(info, bounds, new VideoPlayerOverlay.VideoLifecycleListener() {

				@Override
				public void onClose() {
					ReaderAppBase.getInstance2().getBackgroundPlayer().resume();
					// The active media index -1 means none is marked, both on pause and on close;
					// onPlay marks this index again.
					view.setMediaDrawable(index, icon);
					view.setActiveMedia(-1);
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				@Override
				public void onPause() {
					view.setActiveMedia(-1);
				}

				@Override
				public void onPlay() {
					view.setActiveMedia(index);
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			// The screen is kept on from the tap onward; only onClose clears the flag, so a pause
			// leaves it set.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		public void onParagraphSelected(ReadingItem feature, View target, ParagraphModel hyperlink) {
			Log.e("xmf", hyperlink.type == 16 ? "HTTP链接" : "章节内部链接");

			Log.e("xmf", "hyperlink.getTargetUri() == " + hyperlink.getTargetUri());
			Log.e("xmf", "hyperlink.getTargetAnchor() == " + hyperlink.getTargetAnchor());

			// Type 16 opens an external target: network URLs in the in-app browser, and the app's
			// "qanzone-reader" URIs through the reader (ReaderFrame routes them). Other schemes and
			// empty targets do nothing.
			if (hyperlink.type == 16) {
				if (!TextUtils.isEmpty(hyperlink.getTargetUri())) {
					Uri uri = Uri.parse(hyperlink.getTargetUri());
					String scheme = uri.getScheme();
					if (URLUtil.isNetworkUrl(hyperlink.getTargetUri())) {
						BrowserView bv = new BrowserView(ManagedContextWrapper.findHostContext(getContext2()), hyperlink.getTargetUri());
						ManagedContextWrapper.findHostContext(getContext2()).getComponent(ReaderView.class).runUnderCondition(bv, null);
					} else if ("qanzone-reader".equalsIgnoreCase(scheme)) {
						getContext2().getComponent(ReaderView.class).accept2(uri.toString());
					}
				}

			} else if (hyperlink.type == 17 || hyperlink.type == 18) {

				// The position is saved before the jump so the reader can come back from an
				// internal link target.
				readerController.rememberReturnPosition();
				readerController.setInitialTarget(hyperlink.getTargetAnchor());

			}

		}

		@Override
		public void onEdgeTap() {
			// A tap on a page edge opens the menu only if acceptsMenu's checks pass.
			acceptsMenu();
		}

		@Override
		public void onCommentPointTapped(ReadingItem feature, View target, Annotation comment, Point point) {
			AnnotationMenuController manager = new AnnotationMenuController(getActivity(), readerController, this);
			manager.showMenu(comment, target);
		}

		@Override
		public void onCommentRectTapped(ReadingItem feature, View target, Annotation comment, Rect bounds) {
			// Scrolling stays off while the tip popup is open; the popup's runnable turns it back
			// on.
			readerController.disableScroll();
			ReadingTipPopup popup = new ReadingTipPopup(getActivity(), readerController, new Runnable() {

				@Override
				public void run() {
					readerController.enableScroll();
				}
			});

			// A new Rect with the same edges is passed, so the popup does not share the gesture's
			// bounds object.
			popup.show(comment, new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom), this);
		}

		@Override
		public void copyText(String content) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(content);

			// Success is reported through the reader view once the text is on the clipboard.
			readerController.getReaderView().showMessage(getString2(R.string.reading__copytext__success));
		}

		@Override
		public void lookUp(String term) {
			readerController.showMessage(term);
		}

		@Override
		public void removeAnnotation(Annotation comment) {
			readerController.getBook().removeAnnotation(comment);
			// The page is redrawn so the removed annotation disappears straight away.
			readerController.refreshView();
		}

		@Override
		public void editComment(final Annotation comment) {

			// Only highlight comments carry note text; other annotation types open the editor with
			// "".
			String note = "";
			if (comment instanceof HighlightComment) {
				note = ((HighlightComment) comment).getNoteText();
			}
			readerController.disableScroll();

			Book book = readerController.getBook();
			// The dialog's flag is true only for online books whose license is not SERIAL. The
			// displayed content follows the traditional-Chinese setting.
			ReadingNoteDialog dialog = new ReadingNoteDialog(getActivity(), comment.getDisplayContent(readerController.getSettings().isTraditionalChinese()), note, book
					.isOnlineBook()
					&& book.getLicenseType() != LicenseType.SERIAL, new ReadingNoteDialog.NoteDialogListener() {

				@Override
				public void onSave(String note, boolean createNewAtom) {
					HighlightComment mark = (HighlightComment) comment;
					// An unchanged note is not written back to the book; the view is refreshed and
					// scrolling re-enabled either way.
					if (!note.equals(mark.getNoteText())) {
						mark.setNoteText(note);
						readerController.getBook().updateAnnotation(mark);
					}
					readerController.refreshView();
					readerController.enableScroll();
				}

				@Override
				public void onCancel() {
					// Cancelling only undoes the scroll lock taken before the dialog opened.
					readerController.enableScroll();
				}
			});
			dialog.show();
		}

		@Override
		public void changeColor(Annotation comment) {
			// Only highlight comments take a color; for other annotations nothing changes and
			// nothing is refreshed.
			if (comment instanceof HighlightComment) {
				((HighlightComment) comment).setHighlightColor(CommentColorPicker.getInstance().getSelectedColor());
				readerController.getBook().updateAnnotation(comment);
				readerController.refreshView();
			}

		}

		@Override
		public void addNote(final Segment range, final String text, String note) {
			readerController.disableScroll();

			Book book = readerController.getBook();
			ReadingNoteDialog dialog = new ReadingNoteDialog(getActivity(), text, note, book.isOnlineBook()
					&& book.getLicenseType() != LicenseType.SERIAL, new ReadingNoteDialog.NoteDialogListener() {

				@Override
				public void onSave(String note, boolean createNewAtom) {
					// A saved note always creates a new highlight over the range, with the entered
					// note text.
					ReadingActionListener.this.createHighlight(range, text, note);
					readerController.refreshView();
					readerController.enableScroll();
				}

				@Override
				public void onCancel() {
					readerController.enableScroll();
				}
			});
			dialog.show();
		}

		@Override
		public void createHighlight(Segment range, String text, String note) {
			// Builds a highlight with the current picker color. The range is resolved through the
			// document before its min and max become the stored start and end.
			HighlightComment comment = (HighlightComment) Annotation.createComment(null);
			comment.setBookUuid(readerController.getBook().getBookUuid());
			comment.setSample(text);
			comment.setNoteText(note);
			comment.setHighlightColor(CommentColorPicker.getInstance().getSelectedColor());
			range = (Segment) readerController.getDocument().resolveAnchor(range);
			comment.setStart(range.getMin());
			comment.setEnd(range.getMax());
			readerController.updateHighlightComment(comment);
		}

		@Override
		public void onScroll(float dy) {
			// Only in MANUAL dismiss mode does a two-finger scroll change the scale: with scale
			// 1.0 and dy 0.2 it becomes 1.2.
			if (readerController.getDismissMode() != DismissMode.MANUAL) {
				return;
			}
			readerController.setScale(readerController.getScale() + dy);
		}

		@Override
		public void onShareImage(Book book, PageItem page) {
			// Any share controller from an earlier call is removed from the children and the stack
			// before the new one is added.
			if (noteDialog != null) {
				removeChild(noteDialog);
				detachFromStack(noteDialog);
			}
			// The share text is the main title alone when the subtitle is empty, otherwise
			// "main\nsub".
			String note = TextUtils.isEmpty(page.getStyle().getSubTitle()) ? page.getStyle().getMainTitle() : page.getStyle().getMainTitle() + "\n" + page.getStyle().getSubTitle();
			// The page bitmap goes through BitmapCache.copyBitmap before it is handed to the share
			// controller.
			noteDialog = new SharePageController(getContext2(), book, note, BitmapCache.copyBitmap(page
					.getBitmap()), null);
			addChild(noteDialog);
			bringToFront(noteDialog);
		}

		@Override
		public QzAnimationFramelayout getAnimationLayout(DocPageView view, int index) {
			// Returns the page's animation frame at the given index.
			return view.getAnimationFrame(index);
		}

		@Override
		public void onBitmapSelected(Bitmap bitmap) {
			if (codeBlockView == null) {
				codeBlockView = View.inflate(getContext2(), R.layout.reading_code_block_view, null);
				codeBlockImage = (ImageView) codeBlockView.findViewById(R.id.code_block_view);
				// Both dimensions are -1 (MATCH_PARENT), so the block view fills readingView.
				codeBlockView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
				codeBlockImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap disables both views at once, so a second tap cannot start another
						// fade-out while one is running.
						codeBlockImage.setEnabled(false);
						codeBlockView.setEnabled(false);
						fadeOutCodeBlock(codeBlockView);
					}
				});
				codeBlockView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						codeBlockImage.setEnabled(false);
						codeBlockView.setEnabled(false);
						fadeOutCodeBlock(codeBlockView);
					}
				});
			}
			// The view is removed when each fade-out ends, so it is added again on every
			// selection.
			readingView.addView(codeBlockView);
			// Both views stay disabled during the fade-in; fadeInCodeBlock enables them when it
			// ends, so a tap cannot close the block before it is fully shown.
			codeBlockImage.setEnabled(false);
			codeBlockView.setEnabled(false);
			fadeInCodeBlock(codeBlockView);
			codeBlockImage.setImageBitmap(bitmap);
		}

		@Override
		public void onElementSelected(AudioHitArea hit) {
			final QzAudioInfo audioInfo = hit.audioInfo;

			// The audio overlay is built on first use: an image filling a frame, with a
			// wrap-content progress bar centered over it.
			if (audioFrame == null) {
				audioFrame = new FrameLayout(getContext2());
				readingView.addView(audioFrame);
				audioImage = new ImageView(getContext2());
				audioImage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				audioFrame.addView(audioImage);
				audioProgress = new ProgressBar(getContext2());
				audioProgress.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
				audioFrame.addView(audioProgress);
			}
			audioFrame.setVisibility(View.VISIBLE);
			audioProgress.setVisibility(View.VISIBLE);
			// The frame is moved and sized to the tapped hit area, so it covers exactly that area
			// of the page.
			audioFrame.setX(hit.bounds.left);
			audioFrame.setY(hit.bounds.top);
			audioFrame.setLayoutParams(new FrameLayout.LayoutParams(hit.bounds.width(), hit.bounds.height()));
			// Opaque black, with the spinner on top, is shown until the player reports its first
			// state.
			audioImage.setImageDrawable(new ColorDrawable(0xFF000000));
			audioPlayer.play(audioInfo, hit.objType, new ReadingAudioManager.AudioControlListener() {

				@Override
				public void onPlayPaused() {
					audioProgress.setVisibility(View.GONE);
					// Paused shows the audio's placeholder image and started shows its active
					// image, both decoded through the cache.
					audioImage.setImageDrawable(new BitmapDrawable(getCachedAudioBitmap(
							audioInfo.mPlaceImageContent,
							audioInfo.mPlaceLength,
							audioInfo.mAudioPath)));
				}

				@Override
				public void onPlayStarted() {
					audioProgress.setVisibility(View.GONE);
					audioImage.setImageDrawable(new BitmapDrawable(getCachedAudioBitmap(
							audioInfo.mActiveImageContent,
							audioInfo.mActiveLength,
							audioInfo.mAudioPath)));
				}

				@Override
				public void onPlayStopped() {
					audioProgress.setVisibility(View.GONE);
					// Stopping hides the whole frame; the next tap reuses it.
					audioFrame.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onPointTap(View target, PointF point) {
		}

		@Override
		public void onPointDrag(View target, PointF point) {
		}

		@Override
		public void onPointRelease(View target, PointF point) {
		}

		@Override
		public void onWordSelected(GalleryData gd, Rect bounds, int type, int index) {
			// 2: video item, 1: animated gif item
			if (type == 2) {
				ReaderAppBase.getInstance2().getBackgroundPlayer().pause();
				QzVideoInfo info = (QzVideoInfo) gd.getCellVideos().get(index);
				// The cell's video info is given object type 13 before playing.
				info.mObjType = 13;
				videoPlayer.playVideo(info, bounds, new VideoPlayerOverlay.VideoLifecycleListener() {

					@Override
					public void onClose() {
						ReaderAppBase.getInstance2().getBackgroundPlayer().resume();
						// Only onClose has an effect: background audio resumes and the
						// keep-screen-on flag set below is cleared.
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					@Override
					public void onPause() {
					}

					@Override
					public void onPlay() {
					}
				});

				videoPlayer.setVideoDismissListener(new VideoPlayerOverlay.VideoDismissListener() {
					@Override
					public void onDismiss() {
					}
				});

				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			if (type == 1) {
				GifPage page = (GifPage) gd.getGifCells().get(index);
				GifImageView img = new GifImageView(getContext2());
				final BalloonDialog dialog = new BalloonDialog(getActivity(), true);
				// The dialog is not cancelable, so closing goes through the key listener and the
				// tap listener below.
				dialog.setCancelable(false);
				dialog.setContentView(img);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back closes the dialog only on key release; the matching press is not
						// consumed.
						if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							return true;
						}
						return false;
					}
				});
				img.setBackgroundColor(0xFF000000);
				// The GIF drawable is shown on a black background.
				img.setImageDrawable(page.getGif());
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}

	}

	/**
	 * Fades the view out over 500 ms, then removes the code block from readingView when the
	 * animation ends.
	 */
	private void fadeOutCodeBlock(final View view) {
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After removal a later selection can add the same view again without a duplicate
				// parent.
				readingView.removeView(codeBlockView);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Fades the view in over 500 ms and enables both code-block views when the animation ends.
	 */
	private void fadeInCodeBlock(final View view) {
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				codeBlockImage.setEnabled(true);
				codeBlockView.setEnabled(true);
			}
		});
		view.startAnimation(animation);
	}

	private Bitmap getCachedAudioBitmap(byte[] content, long length, String audioPath) {
		// The key joins path, byte length and "audio": path "/a/b.mp3" with length 1024 gives
		// "/a/b.mp31024audio", so images of different lengths for one audio file get separate
		// entries.
		String key = audioPath + length + "audio";
		// Lookups and stores use the exam.base BitmapCache; decoding uses the reading BitmapCache
		// imported at the top.
		Bitmap bitmap = com.syteria.reader.ui.reading.exam.base.BitmapCache.getInstance().getBitmap(key);
		if (bitmap == null) {
			// On a miss the first length bytes are decoded and the result is cached, so later
			// state changes reuse it.
			bitmap = BitmapCache.decodeByteArray(getContext2(),
					content, 0, (int) length);
			com.syteria.reader.ui.reading.exam.base.BitmapCache.getInstance().putBitmap(key, bitmap);
		}
		return bitmap;

	}

	public void playParaAudio(ParaAudioItem item) {

		// Paragraph audio playback is handed to the paragraph audio controller.
		readingMenu.play(item);

	}

	public void dispatchVisibilityChanged(boolean isVisible) {
		// Only pages that carry paragraph audios react to visibility changes. Visible calls
		// getActiveChild on autoFlipper, while hidden calls activate.
		if (((DocPageView) readerController.getCurrentPage().getView()).hasParaAudios()) {
			if (isVisible) {
				autoFlipper.getActiveChild();
			} else {
				autoFlipper.activate();
			}
		}
	}
}
