/*
 * Drives the page-navigation popup: a slider over the book's pages, a label with page and chapter,
 * and OK and Cancel buttons. show records the current start position, inflates the panel into the
 * layout given by setViews if needed, then syncs the slider to the view's page position. Dragging
 * the slider jumps pages live, and update holds off while a finger is on it. Cancel returns to the
 * recorded position, while OK remembers it as a place to go back to. removePanel detaches the
 * panel when its activity goes away.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.ui.android.R;

final class NavigationPopupAction extends ZLApplication.PopupPanel {
	/**
	 * Bound to the activity it was inflated in, and replaced when show runs with a different
	 * activity.
	 */
	private volatile NavigationWindow navigationWindow;
	private volatile FBReader reader;
	private volatile RelativeLayout layout;
	private final FBReaderApp readerApp;

	NavigationPopupAction(FBReaderApp fbreader) {
		super(fbreader);
		readerApp = fbreader;
	}

	/**
	 * Must be called before show for the panel to be built; until then show only records the
	 * position.
	 */
	public void setViews(FBReader r, RelativeLayout l) {
		reader = r;
		layout = l;
	}

	@Override
	protected void show() {
		// The place the panel opened on: Cancel returns there, OK keeps it to jump back to.
		pendingPosition = new FixedTextPosition(readerApp.getTextView().getStartCursor());
		if (reader != null) {
			createNavigationPanel(reader, layout);
		}
		if (navigationWindow != null) {
			navigationWindow.show();
			updatePanel();
		}
	}

	@Override
	protected void hide() {
		if (navigationWindow != null) {
			navigationWindow.hide();
		}
	}

	@Override
	protected void update() {
		// While the slider is being dragged, the panel is not refreshed from the view, so the
		// slider keeps the user's value.
		if (!tracking) {
			if (navigationWindow != null) {
				updatePanel();
			}
		}
	}

	@Override
	public String getId() {
		return "NavigationPopup";
	}

	private volatile boolean tracking;
	private FixedTextPosition pendingPosition;

	private void createNavigationPanel(FBReader fbReader,
			RelativeLayout layout) {
		// The existing panel is reused when it belongs to this same activity; otherwise a fresh
		// copy is inflated into the given layout.
		if ((navigationWindow != null)
				&& (fbReader == navigationWindow.getContext()))
			return;

		fbReader.getLayoutInflater().inflate(R.layout.navigation_panel, layout);
		navigationWindow = (NavigationWindow) layout
				.findViewById(R.id.navigation_panel);

		final SeekBar slider = (SeekBar) navigationWindow
				.findViewById(R.id.navigation_slider);
		final TextView text = (TextView) navigationWindow
				.findViewById(R.id.navigation_text);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private void applyProgress(int progress) {
				ZLTextView view = NavigationPopupAction.this.readerApp.getTextView();
				// Page 1 goes through gotoHome rather than gotoPage, moving to the very start of
				// the text.
				if (progress == 1) {
					view.gotoHome();
				} else {
					view.gotoPage(progress);
				}
				NavigationPopupAction.this.readerApp.getViewWidget().reset();
				NavigationPopupAction.this.readerApp.getViewWidget().repaint();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tracking = false;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Only user drags move the view. setProgress from updatePanel also fires this
				// callback, but with fromUser false, so it is ignored.
				if (fromUser) {
					// The slider is zero-based and pages are one-based: progress 0 with max 9
					// shows page 1 of 10.
					progress += 1;
					int maximum = seekBar.getMax() + 1;
					applyProgress(progress);
					text.setText(formatPosition(progress, maximum));
				}
			}
		});

		final Button okButton = (Button) navigationWindow
				.findViewById(R.id.navigation_ok);
		final Button cancelButton = (Button) navigationWindow
				.findViewById(R.id.navigation_cancel);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel jumps back to the position recorded in show. OK remembers and stores that
				// position only if the reader has actually moved away from it, so it can be
				// returned to later.
				final FixedTextPosition position = pendingPosition;
				if ((v == cancelButton) && (position != null)) {
					readerApp.getTextView().gotoPosition(position);
				} else if ((v == okButton)
						&& (pendingPosition != null)
						&& (!pendingPosition.equals(readerApp.getTextView()
								.getStartCursor()))) {
					readerApp.rememberPosition(pendingPosition);
					readerApp.storePosition();
				}
				// Cleared in every case, so a later click without a new show does nothing
				// position-related.
				pendingPosition = null;

				app.hideActivePopup();
				readerApp.getViewWidget().reset();
				readerApp.getViewWidget().repaint();
			}
		};
		okButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);

		final ZLResource buttonResource = ZLResource.resource("dialog").getResource("button");

		okButton.setText(buttonResource.getResource("ok").getValue());
		cancelButton.setText(buttonResource.getResource("cancel").getValue());
	}

	private void updatePanel() {
		SeekBar slider = (SeekBar) navigationWindow
				.findViewById(R.id.navigation_slider);
		TextView text = (TextView) navigationWindow
				.findViewById(R.id.navigation_text);
		ZLTextView.PagePosition bookReader = readerApp.getTextView().pagePosition();
		// Example: a book of 10 pages read at page 3 gives max 9 and progress 2.
		int max = bookReader.total - 1;
		int progress = bookReader.current - 1;
		// The slider is written only when something differs, which avoids needless
		// onProgressChanged callbacks and label rewrites.
		if ((slider.getMax() != max) || (slider.getProgress() != progress)) {
			slider.setMax(max);
			slider.setProgress(progress);
			text.setText(formatPosition(bookReader.current, bookReader.total));
		}
	}

	/**
	 * Produces text such as 3/10 followed by two spaces and the chapter title; the chapter part is
	 * left out when there is no current chapter.
	 */
	private String formatPosition(int current, int total) {
		final StringBuilder builder = new StringBuilder();
		builder.append(current);
		builder.append("/");
		builder.append(total);
		final TocTree chapter = readerApp.getCurrentChapter();
		if (chapter != null) {
			builder.append("  ");
			builder.append(chapter.getText());
		}
		return builder.toString();
	}

	/**
	 * Removes the panel only if it was created for this activity, then drops the reference so the
	 * next show inflates it again.
	 */
	final void removePanel(Activity activity) {
		if ((navigationWindow != null)
				&& (activity == navigationWindow.getContext())) {
			ViewGroup parent = (ViewGroup) navigationWindow
					.getParent();
			navigationWindow.hide();
			parent.removeView(navigationWindow);
			navigationWindow = null;
		}
	}
}
