/*
 * A mirrored page seek bar whose progress runs in reverse, so thumb position p stands for page
 * index max - p. updateSeekBar switches between two modes. When the document's last task status
 * equals 2, it shows the seek bar, the page label and the back button. Otherwise it shows a
 * progress bar and a paginating label. The chapter buttons appear only when the table of contents
 * has roots.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.qanzone.readercore.R;
import com.syteria.reader.ui.general.QzLabelView;

class PageSeekBarView extends SeekPageView {

	public PageSeekBarView(Context context, PageSeekListener listener) {
		super(context, listener);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar bar) {
				// The reversed position becomes a page index: with max 99 and the thumb at 9,
				// onSeek receives 90.
				PageSeekBarView.this.listener.onSeek(bar.getMax() - bar.getProgress());
			}
			
			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// The label shows a 1-based page out of the total: with max 99 and progress 9 it
				// reads page 91 of 100.
				pageNumLabel.setText(String.format( 
					getContext().getString(R.string.reading__shared__page_num_with_total_pages),
					bar.getMax() - progress + 1, 
					bar.getMax() + 1));
			}
		});

	}

	@Override
	public void updateSeekBar() {
		if (controller.getDocument().getLastTaskStatus() == 2) {
		    // show the seek bar
			if (seekBar.getVisibility() != View.VISIBLE)
			    seekBar.setVisibility(View.VISIBLE);

			// The max is total minus one, so progress 0 to max covers each page index. Progress is
			// then mirrored: with 100 pages and current page 0, progress is 99.
			seekBar.setMax(getTotalPages() - 1);
			seekBar.setProgress(seekBar.getMax() - getCurrentPage());
			
			if (progressBar.getVisibility() != View.GONE) {
				progressBar.setVisibility(View.GONE);
			}
			if (pageBackButton.getVisibility() != View.VISIBLE) {
				pageBackButton.setVisibility(View.VISIBLE);
			}
			// The back button appears selected while seeking backward and is enabled when a seek
			// in either direction is possible.
			pageBackButton.setSelected( isSeekBackward() );
			pageBackButton.setEnabled( isSeekBackward() || isSeekForward() );
			pageNumLabel.setContentMode(QzLabelView.ContentMode.NUM);
			pageNumLabel.setText(String.format( 
				getContext().getString(R.string.reading__shared__page_num_with_total_pages), 
				seekBar.getMax() - seekBar.getProgress() + 1, 
				seekBar.getMax() + 1));
		} else {
			if (seekBar.getVisibility() != View.GONE) {
				seekBar.setVisibility(View.GONE);
			}
			if (progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// The document's progress is cast to int, so any fraction is dropped.
			progressBar.setProgress((int) controller.getDocument().getProgress());
			if (pageBackButton.getVisibility() != View.GONE) {
				pageBackButton.setVisibility(View.GONE);
			}
			pageNumLabel.setContentMode(QzLabelView.ContentMode.DEFAULT);
			pageNumLabel.setText(R.string.reading__seek_page_view__paginating);
		}
		
		// toc
		if (controller.getDocument().getToc().getRoots().length < 1) {
		    // hide toc buttons
		    prevChapterButton.setVisibility(View.GONE);
		    nextChapterButton.setVisibility(View.GONE);
		} else {
            prevChapterButton.setVisibility(View.VISIBLE);
            nextChapterButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inflates the reading__seek_page_view_rtl layout into this view.
	 */
	@Override
	protected void inflateLayout() {
		inflate(getContext(), R.layout.reading__seek_page_view_rtl, this);
	}

}
