/*
 * Reading control bar made of a seek bar with a page label, page and chapter buttons, and a
 * rollback button. A progress bar replaces the seek bar while the document's last task status is
 * not 2. User input is only forwarded to the PageSeekListener; this view does not move pages
 * itself. updateSeekBar is the single refresh routine, called from the reading and progress
 * callbacks and after rollback clicks. It reads the page count and index from the reading host or
 * from the controller, depending on flag 2. While the user drags, a balloon shows the title of the
 * TOC entry at the dragged position, and onMeasure arranges the two rows by screen orientation.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.BalloonView;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.TocNavigator;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.ui.general.BalloonDialog;
import com.syteria.reader.ui.general.QzLabelView;

class SeekPageView extends FrameLayout implements ReadingEventListener, ProgressListener
{
	public interface PageSeekListener
	{
		void onPrevPage();

		void onNextPage();

		void onSeek(long page);

		void onPrevChapter();

		void onNextChapter();

		void onPrevPageHold();

		void onNextPageHold();

		void onRollback();
		
		void onRollbackHold();
	}

	/**
	 * Receives every user action from this view.
	 */
	protected final PageSeekListener listener;

	protected final View line1;
	protected final View line2;
	protected final QzLabelView pageNumLabel;
	protected final View prevChapterButton;
	protected final View nextChapterButton;
	protected final View prevPageButton;
	protected final View nextPageButton;
	protected final SeekBar seekBar;
	protected final ProgressBar progressBar;
	protected final View pageBackButton;

	
	/**
	 * Built on first use and set back to null on dismiss, so each drag builds a new balloon.
	 */
	private BalloonDialog popup = null;
	private TextView popupText = null;
	
	/**
	 * Found through the host context that wraps this view's context.
	 */
	protected final ReadingFeature controller = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);

	public SeekPageView(Context context, PageSeekListener listener)
	{
		super(context);

		this.listener = listener;

		// Must run before the findViewById calls; subclasses can override inflateLayout to supply
		// a layout that uses the same ids.
		inflateLayout();

		line1 = findViewById(R.id.reading__seek_page_view__line1);
		line2 = findViewById(R.id.reading__seek_page_view__line2);
		pageNumLabel = (QzLabelView) findViewById(R.id.reading__seek_page_view__page_num);
		prevChapterButton = findViewById(R.id.reading__seek_page_view__prev_chapter);
		nextChapterButton = findViewById(R.id.reading__seek_page_view__next_chapter);
		prevPageButton = findViewById(R.id.reading__seek_page_view__prev_page);
		nextPageButton = findViewById(R.id.reading__seek_page_view__next_page);
		seekBar = (SeekBar) findViewById(R.id.reading__seek_page_view__seek_bar);
		progressBar = (ProgressBar) findViewById(R.id.reading__seek_page_view__paginating_progress);

		pageBackButton = findViewById(R.id.reading__seek_page_view__page_back);

		// Event handling

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags show the chapter popup; setProgress calls from updateSeekBar
				// still refresh the label below.
				if (fromUser)
				{
					Document document = controller.getDocument();
					TocNavigator tocNavigator = document.getToc();
					// rangeTo maps the page to a book range, and findByType finds the TOC entry
					// for it; a null entry shows no popup.
					TocNode node = tocNavigator.findByType(document.rangeTo(progress));
					if (node != null)
					{
						String caption = node.getTitle();
						showPopupText(caption);
					}
				}
				
				// The label is one-based: progress 0 with max 199 reads as page 1 of 200.
				pageNumLabel.setText(String.format(getContext().getString(R.string.reading__shared__page_num_with_total_pages), progress + 1, seekBar.getMax() + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The seek is sent only when the finger lifts, so dragging does not navigate at
				// every step.
				SeekPageView.this.listener.onSeek(seekBar.getProgress());
				dismissPopup();
			}
		});
		pageBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// isSeekForward picks onRollback, otherwise onRollbackHold; the bar is then
				// refreshed so the button's selected and enabled states follow.
				if( isSeekForward() )
				{
					SeekPageView.this.listener.onRollback();
				}
				else
				{
					SeekPageView.this.listener.onRollbackHold();
				}
				updateSeekBar();
			}
		});
		prevPageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeekPageView.this.listener.onPrevPage();
			}
		});
		prevPageButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Returning true consumes the long press; the posted runnable then repeats every
				// 100 ms and stops at the first run after the button is no longer pressed.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!prevPageButton.isPressed())
						{
							return;
						}
						SeekPageView.this.listener.onPrevPageHold();
						postDelayed(this, 100);
					}
				});
				return true;
			}
		});
		nextPageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeekPageView.this.listener.onNextPage();
			}
		});
		nextPageButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Same repeat-while-pressed loop as the previous-page button, in the forward
				// direction.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!nextPageButton.isPressed())
						{
							return;
						}
						SeekPageView.this.listener.onNextPageHold();
						postDelayed(this, 100);
					}
				});
				return true;
			}
		});
		prevChapterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeekPageView.this.listener.onPrevChapter();
			}
		});
		nextChapterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeekPageView.this.listener.onNextChapter();
			}
		});
	}

	public void updateSeekBar()
	{
		// The seek bar is shown only when the last task status equals 2; otherwise the progress
		// bar and a paginating label take its place.
		if (controller.getDocument().getLastTaskStatus() == 2)
		{
			if (seekBar.getVisibility() != View.VISIBLE)
			{
				seekBar.setVisibility(View.VISIBLE);
			}

			// Max is total minus one, so progress runs over zero-based page indices; for example,
			// 200 pages gives max 199.
			seekBar.setMax(getTotalPages() - 1);
			seekBar.setProgress(getCurrentPage());

			if (progressBar.getVisibility() != View.GONE)
			{
				progressBar.setVisibility(View.GONE);
			}
			if (pageBackButton.getVisibility() != View.VISIBLE)
			{
				pageBackButton.setVisibility(View.VISIBLE);
			}
			// The button is selected when isSeekBackward holds, and enabled when either direction
			// is available.
			pageBackButton.setSelected( isSeekBackward() );
		    pageBackButton.setEnabled(isSeekBackward() || isSeekForward() );
		    
			pageNumLabel.setContentMode(QzLabelView.ContentMode.NUM);
			pageNumLabel.setText(String.format(getContext().getString(R.string.reading__shared__page_num_with_total_pages), seekBar.getProgress() + 1, seekBar.getMax() + 1));
		}
		else
		{
			if (seekBar.getVisibility() != View.GONE)
			{
				seekBar.setVisibility(View.GONE);
			}

			if (progressBar.getVisibility() != View.VISIBLE)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			// The document's progress is truncated to an int for the progress bar.
			progressBar.setProgress((int) controller.getDocument().getProgress());

			if (pageBackButton.getVisibility() != View.GONE)
			{
				pageBackButton.setVisibility(View.GONE);
			}

			pageNumLabel.setContentMode(QzLabelView.ContentMode.DEFAULT);
			pageNumLabel.setText(R.string.reading__seek_page_view__paginating);
		}

		TocNavigator tocNavigator = controller.getDocument().getToc();
		// Chapter buttons are hidden when the TOC has no root entries.
		if (tocNavigator.getRoots().length < 1)
		{
			prevChapterButton.setVisibility(View.GONE);
			nextChapterButton.setVisibility(View.GONE);
		}
		else
		{
			prevChapterButton.setVisibility(View.VISIBLE);
			nextChapterButton.setVisibility(View.VISIBLE);
		}
	}

	// View

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LinearLayout container = (LinearLayout) getChildAt(0);
		LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) line1.getLayoutParams();
		LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) line2.getLayoutParams();
		// With the host enabled and a landscape screen, the rows sit side by side: line1 gets a
		// fixed 380 dp, or 260 dp when chapter buttons are hidden, and line2 takes the remaining
		// width through weight 1.
		if (ReaderEnvironment.getInstance().isHostEnabled() && dm.widthPixels > dm.heightPixels)
		{
			container.setOrientation(LinearLayout.HORIZONTAL);
			// bringChildToFront moves the child to the end of the container's child order, which
			// puts line1 last when horizontal and line2 last when vertical.
			container.bringChildToFront(line1);
			layoutParams1.width = DensityUtil.dip2px(getContext(), prevChapterButton.getVisibility() == View.VISIBLE ? 380 : 260);
			layoutParams2.width = 0;
			layoutParams2.weight = 1;
		}
		else
		{
			container.setOrientation(LinearLayout.VERTICAL);
			container.bringChildToFront(line2);
			layoutParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams2.weight = 0;
		}
		// The changed parameters are set back before super.onMeasure, so this measure pass uses
		// them.
		line1.setLayoutParams(layoutParams1);
		line2.setLayoutParams(layoutParams2);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onPageSizeChanged(ReadingFeature sender, int width, int height)
	{
	}

	@Override
	public void onRangeChanged(ReadingFeature sender, BookRange oldRange, BookRange newRange)
	{
		updateSeekBar();
	}

	@Override
	public void onBrightnessChanged(ReadingFeature sender, float percent)
	{
		progressBar.setProgress((int) percent);
	}

	@Override
	public void onTimeChanged(ReadingFeature sender, long datetime)
	{
		progressBar.setProgress(datetime > 0 ? 100 : 0);
		updateSeekBar();
	}

	@Override
	public void onProgress(int totalPages, int pagesAvailable)
	{
		// Each pagination progress report refreshes the whole bar.
		updateSeekBar();
	}

	// Protected

	protected void showPopupText(String text)
	{
		if (popup == null)
		{
			// The label and balloon are created once per popup, and later calls only replace the
			// text.
			popupText = new QzLabelView(getContext());
			popupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_font__shared__b));
			popupText.setTextColor(Color.WHITE);
			popupText.setGravity(Gravity.CENTER);
			popupText.setEllipsize(TextUtils.TruncateAt.END);			
			
			BalloonView balloon = new BalloonView(getContext());
			LayoutParams balloonInnerLayout = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Gives the label a 10 dp margin inside the balloon.
			int minPadding05Dip = DensityUtil.dip2px(getContext(), 10);
			balloonInnerLayout.bottomMargin = minPadding05Dip;
			balloonInnerLayout.rightMargin = minPadding05Dip;
			balloonInnerLayout.topMargin = minPadding05Dip;
			balloonInnerLayout.leftMargin = minPadding05Dip;

			balloon.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.general__shared__balloon_background));
			balloon.addView(popupText, balloonInnerLayout);
			balloon.setGravity(Gravity.BOTTOM);

			popup = new BalloonDialog(getContext(), true);
			
			MarginLayoutParams ptmpLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			
			// Gives the balloon a 5 dp margin where it is placed against this view.
			minPadding05Dip = DensityUtil.dip2px(getContext(), 5);
			ptmpLayoutParams.bottomMargin = minPadding05Dip;
			ptmpLayoutParams.rightMargin = minPadding05Dip;
			ptmpLayoutParams.topMargin = minPadding05Dip;
			ptmpLayoutParams.leftMargin = minPadding05Dip;
			
			popup.addBalloon(balloon, this, ptmpLayoutParams);
		}
		popupText.setText(text);
		// Shown on every progress change from a drag, with the latest title.
		popup.show();
	}

	protected void dismissPopup()
	{
		if (popup != null)
		{
			popup.dismiss();
			// Clearing the field makes the next showPopupText build a new balloon.
			popup = null;
		}
	}
	
	protected void inflateLayout()
	{
		inflate(getContext(), R.layout.reading__seek_page_view, this);
	}
	
	protected int getTotalPages()
	{
		// With flag 2 set, counts come from the reading host; otherwise they come from the
		// controller, matching the branch used in the panel's listener.
		if (controller.hasFlag(2))
		{
			return controller.getReadingHost().getPageCount();
		}
		else
		{
			return controller.getPageCount();
		}
	}
	
	protected int getCurrentPage()
	{
		if (controller.hasFlag(2))
		{
			return controller.getReadingHost().getCurrentPageIndex();
		}
		else 
		{
			return controller.getPageIndex();
		}
	}
	
	protected boolean isSeekForward()
	{
		// Decides both the rollback button's action and, with isSeekBackward, whether the button
		// is enabled.
		if( controller.hasFlag(2) )
		{
			return controller.getReadingHost().canRollBack();
		}
		else
		{
			return controller.canReturn();
		}		
	}
	
	protected boolean isSeekBackward()
	{
		if( controller.hasFlag(2) )
		{
			return controller.getReadingHost().canRollForward();
		}
		else
		{
			return controller.canGoForward();
		}		
	}
}
