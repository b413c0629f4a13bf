/*
 * A popup with a single share button in a scrollable toolbar, placed in a bubble inside a balloon
 * dialog. The constructor sets a new bubble as the content view, builds its children through
 * activate, and wraps it in the dialog. show opens the dialog and then places the bubble at one
 * rect. Tapping share logs an event, dismisses the dialog and passes the book and chapter given at
 * construction to onShareImage; tapping elsewhere on the bubble only dismisses.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.EventTracker;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.ui.general.BalloonDialog;
import com.syteria.reader.ui.general.BubbleFloatingView;
import com.syteria.reader.ui.general.QzLabelView;
import com.syteria.reader.ui.general.ToolBarView;
import com.syteria.util.CommonUtils;

public class SharePopupView extends PageNode {

	protected interface ShareListener {
		void onShareImage(Book book, PageItem chapter);
	}

	private final BalloonDialog dialog;
	private final Book book;
	private final PageItem chapter;
	private final ShareListener listener;

	public SharePopupView(ComponentHost host, Book book, PageItem chapter, ShareListener listener) {
		super(host);
		setContentView(new BubbleFloatingView(getActivity(), null));
		// Must follow setContentView, because activate reads the bubble back through
		// getActiveChild. The click handlers read dialog, book, chapter and listener only when
		// clicked, and by then the constructor has assigned them.
		activate();
		dialog = new BalloonDialog(getActivity(), true);
		dialog.setContentView(getActiveChild());
		this.book = book;
		this.chapter = chapter;
		this.listener = listener;
	}

	public void show(Rect rect) {
		dialog.show();
		getActiveChild().showAt(new Rect[] { rect }, true, 300);
	}

	/**
	 * The cast holds because the constructor always sets a BubbleFloatingView as the content view.
	 */
	private BubbleFloatingView getActiveChild() {
		return (BubbleFloatingView) getContentView();
	}

	// create child components
	private void activate() {
		
		final BubbleFloatingView bubble = getActiveChild();
		final ToolBarView toolBar = new ToolBarView(getActivity(), null);
		toolBar.setScrollRightResource(R.drawable.general__shared__arrow_right_13dip_ffffff);
		// Gives the toolbar equal 10dp margins on all four sides.
		toolBar.setMargins(CommonUtils.dp2px(getActivity(),10F), CommonUtils.dp2px(getActivity(),10F), CommonUtils.dp2px(getActivity(),10F), CommonUtils.dp2px(getActivity(),10F));
		toolBar.setScrollLeftResource(R.drawable.general__shared__arrow_left_13dip_ffffff);
		toolBar.setBackgroundResource(R.drawable.reading__annotation_operator_view__bg2);

		// Inflated with no parent, so the view takes its layout params when the toolbar adds it.
		View shareButtonView = LayoutInflater.from(getActivity()).inflate(R.layout.reading__menu_button_view, null);
	
		// shareImage
		QzLabelView shareLabel = (QzLabelView) shareButtonView.findViewById(R.id.reading__menu_button_view__button);
		shareLabel.setText(R.string.reading__textinteract_view___share);
		shareLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "ShareImage");
				// The popup is closed before the share callback runs.
				dialog.dismiss();
				listener.onShareImage(book, chapter);
			}
		});
		
		toolBar.addTool(shareButtonView);

		bubble.setCenterView(toolBar, null);

		// 0x0 is fully transparent in ARGB, so only the toolbar's own background drawable shows.
		bubble.setBackgroundColor(0x0);
		bubble.setContentPadding(0, CommonUtils.dp2px(getActivity(),14F), 0, CommonUtils.dp2px(getActivity(),14F));
		bubble.setUpArrow(R.drawable.reading__annotation_operator_view__up_arrow2);
		bubble.setDownArrow(R.drawable.reading__annotation_operator_view__down_arrow2);
		bubble.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
	}

}
