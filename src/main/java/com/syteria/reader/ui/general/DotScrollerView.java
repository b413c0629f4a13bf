/*
 * Pairs a LinearScrollView with a five-dot DotProgressBar, both inflated from one layout, and
 * moves the highlighted dot as the scroll position changes. Each scroll updates the dots first and
 * then goes to an optional outside listener. Adding or removing a child marks the layout dirty, so
 * the next layout decides whether the dot bar is shown.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qanzone.readercore.R;
import com.syteria.core.ui.LinearScrollView;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.core.ui.LinearScrollView2.OnScrollListener;
import com.syteria.core.ui.LinearScrollView2.ScrollState;

public class DotScrollerView extends LinearLayout
{
	private final LinearScrollView	scrollView;
	private final DotProgressBar	dotBar;
	private OnScrollListener		scrollListener		= null;
	/**
	 * Set by the hierarchy listener and cleared in onLayout, so the dot bar's visibility is
	 * rechecked after children change.
	 */
	private boolean					childrenChanged		= false;

	public DotScrollerView(final Context context)
	{
		this(context, null);
	}

	public DotScrollerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.general__dot_scroller_view, this);
		scrollView = (LinearScrollView) this
				.findViewById(R.id.general__dot_scroller_view__scroller);
		dotBar = (DotProgressBar) this.findViewById(R.id.general__dot_scroller_view__dot);
		// The dots take the place of the scroll thumb.
		scrollView.setThumbEnabled(false);

		dotBar.setNums(5);
		dotBar.setCurrentIndex(0);
		scrollView.setOnScrollListener(new LinearScrollView2.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(final LinearScrollView2 view,
					final ScrollState scrollState, final ScrollState prevState)
			{
				if (scrollListener != null)
				{
					scrollListener.onScrollStateChanged(view, scrollState, prevState);
				}
			}

			@Override
			public void onScroll(final LinearScrollView2 view,
					final boolean scrollEventHandled)
			{
				updateDots();
				if (scrollListener != null)
				{
					scrollListener.onScroll(view, scrollEventHandled);
				}
			}
		});

		scrollView.setOnHierarchyChangeListener(new OnHierarchyChangeListener()
		{

			@Override
			public void onChildViewRemoved(final View parent, final View child)
			{
				childrenChanged = true;
			}

			@Override
			public void onChildViewAdded(final View parent, final View child)
			{
				childrenChanged = true;
			}
		});
	}

	public void setOnScrollListener(final OnScrollListener listener)
	{
		this.scrollListener = listener;
	}

	protected LinearScrollView getScrollView()
	{
		return scrollView;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r,
			final int b)
	{
		super.onLayout(changed, l, t, r, b);
		// The dots are shown only when the content can scroll. INVISIBLE keeps the bar's space in
		// the layout.
		if (changed || childrenChanged)
		{
			childrenChanged = false;
			if (scrollView.canScroll())
			{
				dotBar.setVisibility(View.VISIBLE);
				updateDots();
			}
			else
			{
				dotBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateDots()
	{
		if (scrollView.isAtStart())
		{
			dotBar.setCurrentIndex(0);
		}
		else if (scrollView.isAtEnd())
		{
			// The dot bar clamps 5 to its last index, 4.
			dotBar.setCurrentIndex(5);
		}
		else
		{
			Rect bounds = scrollView.getViewportBounds();
			// The content is split into five blocks, and the block holding the viewport center
			// gives the index: with 1000px of content and a center at 450, 450/200 = 2.25 floors
			// to 2.
			int blockSize = scrollView.getContentWidth() / 5;
			float realIndex = bounds.centerX() * 1.0f / blockSize;
			int index = (int) Math.floor(realIndex);
			dotBar.setCurrentIndex(index);
		}
	}
}
