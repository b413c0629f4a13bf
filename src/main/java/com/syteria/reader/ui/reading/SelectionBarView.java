/*
 * A floating bubble bar shown over selected text with search, copy, excerpt and note buttons. The
 * constructor builds the bubble, sizes the box, finds two lines and two panels, and inflates the
 * four buttons without attaching them. Subclasses attach the buttons in resetContent after calling
 * super, which hides and empties both lines. showAt caps the box height and then shows the bubble
 * at the given rects; getActiveChild hides it again. Each button logs a "V2_READING_POPMENU" event
 * and then calls the listener.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.BoxView;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.EventTracker;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.ui.general.BubbleFloatingView;

public class SelectionBarView extends PageNode {

	public interface SelectionBarListener {
		public void onSearch();

		public void onExcerpt();

		public void onCopy();

		public void onNote();
	}

	/**
	 * These views are protected so that subclasses can fill line1 and line2 and add their own
	 * layouts to topPanel.
	 */
	protected final BubbleFloatingView floatingBar;
	protected final BoxView boxView;
	protected final LinearLayout line1;
	protected final LinearLayout line2;
	protected final FrameLayout topPanel;
	protected final FrameLayout bottomPanel;
	protected final TextView searchButton;
	protected final TextView copyButton;
	protected final TextView excerptButton;
	protected final TextView noteButton;

	private final SelectionBarListener listener;

	public SelectionBarView(ComponentHost host, SelectionBarListener listener) {
		super(host);
		this.listener = listener;

		floatingBar = new BubbleFloatingView(getActivity());
		floatingBar.setVisibility(View.GONE);
		setContentView(floatingBar);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		floatingBar.setCenterViewResource(R.layout.reading__selection_bar_view);
		floatingBar.setUpArrow(R.drawable.reading__shared__arrow_top);
		floatingBar.setDownArrow(R.drawable.reading__shared__arrow_bottom);
		floatingBar.setContentPadding(DensityUtil.dp2px(getActivity(), 15F), 0,
				DensityUtil.dp2px(getActivity(), 15F), 0);
		boxView = (BoxView) floatingBar.getCenterView();
		// Width is 360dp or the screen width less the bubble's side padding, whichever is smaller;
		// at density 2 on a 1080px screen that is 720px.
		boxView.getLayoutParams().width = Math.min(getResources2().getDisplayMetrics().widthPixels
				- 2 * DensityUtil.dp2px(getActivity(), 15F), DensityUtil.dp2px(getActivity(), 360F));
		

		line1 = (LinearLayout) findView(R.id.reading__selection_bar_view__line1);
		line2 = (LinearLayout) findView(R.id.reading__selection_bar_view__line2);
		topPanel = (FrameLayout) findView(R.id.reading__selection_bar_view__top_panel);
		bottomPanel = (FrameLayout) findView(R.id.reading__selection_bar_view__bottom_panel);
		
		// line1 is passed only to supply layout params; with attach set to false no button is
		// added, and subclasses choose which buttons appear and in what order.
		searchButton = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, line1, false);
		copyButton = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, line1, false);
		excerptButton = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, line1, false);
		noteButton = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view_noborder, line1, false);
		
		searchButton.setText(getString2(R.string.reading__selection_bar_view__search));
		copyButton.setText(getString2(R.string.reading__selection_bar_view__copy));
		excerptButton.setText(getString2(R.string.reading__selection_bar_view__excerpt));
		noteButton.setText(getString2(R.string.reading__selection_bar_view__comment));

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Search");
				SelectionBarView.this.listener.onSearch();
			}
		});

		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Copy");
				SelectionBarView.this.listener.onCopy();
			}
		});

		excerptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Digest");
				SelectionBarView.this.listener.onExcerpt();
			}
		});

		noteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Note");
				SelectionBarView.this.listener.onNote();
			}
		});
	}

	/**
	 * Hides and empties both lines and hides the bottom panel; the arguments are not used here.
	 * The removeAllViews calls let a subclass add the same button views again without them still
	 * having a parent.
	 */
	public void resetContent(String content, boolean alignToStart) {
		line1.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);

		line1.removeAllViews();
		line2.removeAllViews();

		bottomPanel.setVisibility(View.GONE);
	}
	
	/**
	 * The cap is the largest of the space above the union, its own height and the space below,
	 * each less m, limited to half the screen less m. With a 2000px screen, m = 30, top 400 and
	 * bottom 600: h1 = 370, h2 = 170, h3 = 1370, so the cap is min(1370, 970) = 970.
	 */
	public void showAt(Rect... rects) {
		// limit the bar height to the space around the selection
		int m = DensityUtil.dp2px(getActivity(), 15F);
		DisplayMetrics dm = getResources2().getDisplayMetrics();
		int maxHeight = dm.heightPixels / 2 - m;
		// The loop copies the first rect while the union is still empty and merges each later one
		// into it. The pooled rect goes back to the pool after showAt.
		Rect rect = DensityUtil.rectPool.obtain();
		for (Rect r : rects) {
			if (rect.isEmpty()) {
				rect.set(r);
			} else {
				rect.union(r);
			}
		}
		int h1 = rect.top - m;
		int h2 = rect.height() - m;
		int h3 = dm.heightPixels - rect.bottom - m;
		boxView.setMaxHeight(Math.min(Math.max(Math.max(h1, h2), h3), maxHeight));

		// and show
		floatingBar.setVisibility(View.VISIBLE);
		floatingBar.showAt(rects, false, 300);
		DensityUtil.rectPool.recycle(rect);
	}

	/**
	 * This only sets the floating bar to GONE; AnnotationMenuController's dismiss relies on it.
	 */
	public void getActiveChild() {
		floatingBar.setVisibility(View.GONE);
	}
	
	/**
	 * True only when the book is licensed and its license type is not SERIAL. The book comes from
	 * the ReadingFeature that deactivate() looks up.
	 */
	protected boolean activate(){
		Book book = deactivate().getBook();
		return (book.isLicensed()&& (book.getLicenseType()!= LicenseType.SERIAL));
	}

	/**
	 * Returns the ReadingFeature component from the host context and changes no state.
	 */
	protected ReadingFeature deactivate() {
		return getContext2().getComponent(ReadingFeature.class);
	}
}
