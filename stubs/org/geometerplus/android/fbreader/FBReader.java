// Stand-in for the org.geometerplus reader engine (not available): the reader activity. It opens
// the book handed in its intent (or the one ReaderLauncher set), serves its media from the local
// data server, shows it in the page widget with a control bar, a contents/notes panel and a crop
// view, hosts the popup panels, and registers the reader's actions under the ids their callers and
// MenuData use; the options menu offers MenuData's items and the actions no control runs.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velrevio.BrightnessUtil;
import com.velrevio.Globals;
import com.velrevio.LinksContext;
import com.velrevio.MAudioService;
import com.velrevio.ReaderLauncher;
import com.velrevio.TocTabsFragment;

import java.io.IOException;
import java.util.List;

import org.galvovik.position.PositionStore;
import org.geometerplus.android.fbreader.api.ApiMenuItem;
import org.geometerplus.android.fbreader.httpd.DataServer;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.R;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.telvirix.android.intent.ReaderIntents;

/**
 * When the book fails to open (IOException or NullPointerException), onCreate shows the message
 * and finishes; a failed data server only leaves serverPort at 0. Most buttons and menu items run
 * an action by the id registered in registerActions, and each menu item carries that id as its
 * Intent action. Other classes share the static tocPanel, Globals.bookId and
 * ReaderLauncher.bookId, so onResume sets them back to this reader's values. Handler message 10
 * hides the panel, onPause stores the position and onDestroy stops the data server.
 */
public class FBReader extends Activity implements View.OnClickListener {
	/** The contents and notes panel over the page. */
	public final class TocPanel {
		private final View container = findViewById(R.id.fb_toc_panel);
		private TocTabsFragment tabs;

		public void show(boolean notesMode) {
			if (tabs == null) {
				tabs = new TocTabsFragment();
				getFragmentManager().beginTransaction().add(R.id.fb_toc_panel, tabs, "toc").commitNow();
			}
			tabs.setNotesMode(notesMode);
			app.hideActivePopup();
			container.setVisibility(View.VISIBLE);
		}

		public void hide() {
			container.setVisibility(View.GONE);
			widget.repaint();
		}
	}

	public static TocPanel tocPanel;
	public int serverPort;
	public Intent mediaServiceIntent;
	public Intent serviceIntent;
	public View controlView;
	private FBReaderApp app;
	private TocPanel panel;
	private final String launcherBookId = ReaderLauncher.bookId;
	private DataServer dataServer;
	private ZLAndroidWidget widget;
	private SelectionPopup selectionPopup;
	private NoteListPopup noteListPopup;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				tocPanel.hide();
				widget.repaint();
			}
		}
	};

	public static Intent defaultIntent(Context context) {
		return new Intent(context, FBReader.class).setAction(Intent.ACTION_VIEW);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_reader);
		final RelativeLayout root = (RelativeLayout) findViewById(R.id.fb_root);
		widget = (ZLAndroidWidget) findViewById(R.id.fb_widget);
		controlView = findViewById(R.id.fb_control_panel);
		app = new FBReaderApp(this);
		app.setWindow(this, widget);
		mediaServiceIntent = new Intent(this, MAudioService.class);
		serviceIntent = mediaServiceIntent;
		tocPanel = panel = new TocPanel();
		app.syncNotifier = new MissingBookNotifier(this);
		Book book = ReaderIntents.getBook(getIntent(), Book::new);
		if (book == null) {
			book = ReaderLauncher.currentBook;
		}
		try {
			app.openBook(book);
		} catch (IOException | NullPointerException e) {
			Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Globals.bookId = book.getId();
		try {
			dataServer = new DataServer(app);
			serverPort = dataServer.getListeningPort();
		} catch (IOException e) {
			Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
		}
		final Bookmark bookmark = ReaderIntents.getBookmark(getIntent());
		if (bookmark != null) {
			app.getTextView().gotoPosition(bookmark.ParagraphIndex, bookmark.ElementIndex, bookmark.CharIndex);
		}
		registerActions();
		selectionPopup = new SelectionPopup(app);
		noteListPopup = new NoteListPopup(app);
		new NavigationPopupAction(app).setViews(this, root);
		selectionPopup.setViews(this, root);
		noteListPopup.setViews(this, root);
		for (int id : new int[] { R.id.fb_btn_toc, R.id.fb_btn_notes, R.id.fb_btn_navigate, R.id.fb_btn_preset,
				R.id.fb_btn_search, R.id.fb_btn_screenshot, R.id.fb_btn_menu }) {
			findViewById(id).setOnClickListener(this);
		}
		final SeekBar brightness = (SeekBar) findViewById(R.id.fb_brightness);
		final SharedPreferences saved = getPreferences(0);
		brightness.setProgress(saved.getInt("marsor.screenBrightness", BrightnessUtil.getBrightness(this)));
		if (saved.contains("marsor.screenBrightness")) {
			BrightnessUtil.setBrightness(this, brightness.getProgress());
		}
		brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					BrightnessUtil.setBrightness(FBReader.this, progress);
					BrightnessUtil.saveBrightness(FBReader.this, "", progress);
					if (ReaderLauncher.brightnessListener != null) {
						ReaderLauncher.brightnessListener.onBrightnessChanged(progress / 255f);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void registerActions() {
		app.addAction("mark1", new Mark1Action(this, app));
		app.addAction("mark2", new Mark2Action(this, app));
		app.addAction("mark3", new Mark3Action(this, app));
		app.addAction("mark4", new Mark4Action(this, app));
		final UpdateNoteAction updateNote = new UpdateNoteAction(this, app);
		app.addAction("selectionDrawColorLine", updateNote);
		app.addAction("updateNoteAction", updateNote);
		app.addAction("selectionShare", new ShareAction(this, app));
		app.addAction("selectionTranslate", new TranslationAction(this, app));
		app.addAction("dictionary", new DictionaryAction(this, app));
		app.addAction("search", new TextSearchAction(this, app));
		app.addAction("popup", new PopupAction(this, app));
		app.addAction("hidePanel", new HidePanelAction(this, app));
		app.addAction("toggle", new ToggleAction(this, app));
		app.addAction("toggleText", new ToggleTextAction(this, app));
		app.addAction("refresh", new RefreshAction(this, app));
		app.addAction("refreshReader", new RefreshAction2(this, app));
		app.addAction("showleise", new ShowLeiseAction(this, app));
		app.addAction("stopService", new StopServiceAction(this, app));
		app.addAction("none", new NoOpAction(this, app));
		app.addAction("day", new SetPresetAction(this, app, "day"));
		app.addAction("night", new SetPresetAction(this, app, "night"));
		app.addAction("preferences", new PreferencesAction(this, app));
		app.addAction("toc", new TOCAction(this, app));
		app.addAction("bookmarks", new ExternalBookmarksAction(this, app));
		app.addAction("library", new ExternalLibraryAction(this, app));
		app.addAction("screenshot", new ScreenshotAction(this, app));
		app.addAction("mediaOpen", new MediaOpenAction(this, app));
		app.addAction("audioDownload", new AudioDownloadAction(this, app));
		app.addAction("navigate", new ZLApplication.ZLAction() {
			@Override
			protected void run(Object... params) {
				app.showPopup("NavigationPopup");
			}
		});
		app.addAction("selectionCopyToClipboard", new ZLApplication.ZLAction() {
			@Override
			protected void run(Object... params) {
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
						.setPrimaryClip(ClipData.newPlainText("selection", app.getTextView().getSelectedText()));
				app.getTextView().clearSelection();
				widget.repaint();
			}
		});
		app.addAction("selectionDelete", new ZLApplication.ZLAction() {
			@Override
			protected void run(Object... params) {
				final Bookmark note = LibraryAccess.getInstance().getBookmark(app.getTextView().getSelectedNoteId());
				if (note != null) {
					LibraryAccess.getInstance().deleteBookmark(note);
				}
				app.getTextView().clearSelection();
				app.refresh();
			}
		});
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.fb_btn_toc) {
			app.runAction("showleise");
		} else if (id == R.id.fb_btn_notes) {
			showleise(Boolean.TRUE);
		} else if (id == R.id.fb_btn_navigate) {
			app.runAction("navigate");
		} else if (id == R.id.fb_btn_preset) {
			app.runAction("night".equals(app.presets.currentName.getValue()) ? "day" : "night");
		} else if (id == R.id.fb_btn_search) {
			app.runAction("search");
		} else if (id == R.id.fb_btn_screenshot) {
			app.runAction("screenshot");
		} else {
			openOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addItems(menu, MenuData.getMenuItems());
		for (String id : new String[] { "mark1", "mark2", "mark3", "mark4", "dictionary", "selectionTranslate",
				"hidePanel", "refresh", "refreshReader", "showleise", "stopService" }) {
			menu.add(ZLResource.resource("menu").getResource(id).getValue()).setIntent(new Intent(id));
		}
		return true;
	}

	/** Items follow their actions' state; the marks save the selection, so they need one. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			final Intent action = menu.getItem(i).getIntent();
			if (action != null) {
				menu.getItem(i).setEnabled(app.isActionEnabled(action.getAction())
						&& (app.getTextView().hasSelection() || !action.getAction().startsWith("mark")));
			}
		}
		return true;
	}

	private void addItems(Menu menu, List<ApiMenuItem> items) {
		for (ApiMenuItem item : items) {
			final String title = ZLResource.resource("menu").getResource(item.Code).getValue();
			if (item instanceof ApiMenuItem.ApiMenuGroup) {
				final SubMenu sub = menu.addSubMenu(title);
				addItems(sub, ((ApiMenuItem.ApiMenuGroup) item).Children);
			} else {
				final MenuItem menuItem = menu.add(title).setIcon(((ApiMenuItem.ApiMenuLeaf) item).IconId);
				menuItem.setEnabled(app.isActionEnabled(item.Code));
				menuItem.setIntent(new Intent(item.Code));
			}
		}
	}

	/** Runs the item's action; the selection panel goes when the action took the selection away (a mark). */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean ran = item.getIntent() != null && app.runAction(item.getIntent().getAction());
		if (!app.getTextView().hasSelection()) {
			hideSelectionPanel();
		}
		return ran;
	}

	/** The reader on top is the one the reader's classes reach: its app, contents panel, book and page starts. */
	@Override
	protected void onResume() {
		super.onResume();
		app.activate();
		tocPanel = panel;
		if (app.getCurrentBook() != null) {
			Globals.bookId = app.getCurrentBook().getId();
		}
		ReaderLauncher.bookId = launcherBookId;
		PositionStore.clearCache();
		app.refresh();
	}

	@Override
	protected void onPause() {
		app.storePosition();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (dataServer != null) {
			dataServer.stop();
		}
		super.onDestroy();
	}

	/** Back is the toggleText action's key: it jumps back, else closes the book. */
	@Override
	public void onBackPressed() {
		app.runAction("toggleText");
	}

	/** A note written on the selection (request 4) is kept; other results redraw; a shown note list is read anew. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final ReaderView view = app.getTextView();
		if (requestCode == 4 && resultCode == RESULT_OK) {
			final Bookmark bean = (Bookmark) data.getSerializableExtra("notebean");
			if (bean != null) {
				LibraryAccess.getInstance().saveBookmark(bean);
			} else if (view.hasSelection()) {
				final Note note = new Note(LinksContext.userId, LinksContext.userId, view.getSelectionStartPosition(),
						view.getSelectionEndPosition().getParagraphIndex(), view.getSelectionEndPosition().getElementIndex(),
						view.getSelectedText(), "11");
				note.setText(data.getStringExtra("note"));
				note.save();
			}
			view.clearSelection();
		}
		widget.reset();
		app.refresh();
		if (app.getActivePopup() == noteListPopup) {
			showNotePanel((Note) LibraryAccess.getInstance().getBookmark(view.getSelectedNoteId()));
		}
	}

	public void refresh() {
		widget.reset();
		app.refresh();
	}

	public void toggle(Object... params) {
		controlView.setVisibility(controlView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** Opens the contents panel, on its notes tab when asked with Boolean.TRUE. */
	public void showleise(Object notesMode) {
		tocPanel.show(Boolean.TRUE.equals(notesMode));
	}

	public void showSelectionPanel() {
		app.showPopup(selectionPopup.getId());
		selectionPopup.positionPopup(app.getTextView().getSelectionStartY(), app.getTextView().getSelectionEndY());
	}

	public void hideSelectionPanel() {
		if (app.getActivePopup() == selectionPopup) {
			app.hideActivePopup();
		}
	}

	/** Selects a note's passage; shows the notes written there, or the selection panel for the note. */
	public void showNotePanel(Note note) {
		final ReaderView view = app.getTextView();
		view.selectNote(note);
		widget.repaint();
		if (note.getText().length() > 0) {
			app.showPopup(noteListPopup.getId());
			noteListPopup.showNotes(0, view.getSelectionEndY(), note.ParagraphIndex);
		} else {
			showSelectionPanel();
			selectionPopup.setSelectedNote(note);
		}
	}
}
