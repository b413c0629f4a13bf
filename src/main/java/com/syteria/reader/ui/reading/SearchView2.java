/*
 * Base class for an in-book text search panel. As the user types, it restarts a search on the
 * reading document and collects results that arrive through the BookListener callback in batches
 * of five. The results are shown in a paged list with the query highlighted in each snippet. Three
 * fields share the state: searchTask is the current request, searchDone is true while a batch is
 * outstanding, and hasMore says whether another batch may exist. The adapter's loadItems asks for
 * the next batch through activate, and onSearchResult appends that batch and calls deactivate,
 * which updates the adapter's loading state and shows or hides the result box.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.async.IdleScheduler;
import com.syteria.core.ui.BoxView;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.HatGridView;
import com.syteria.core.ui.IdleCallback;
import com.syteria.core.ui.ItemsView;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.BookListener;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.SearchItem;
import com.syteria.reader.domain.book.SearchResult;
import com.syteria.reader.ui.general.QzLabelView;
import com.syteria.reader.ui.general.QzWebListView;
import com.syteria.reader.ui.general.TopLineDrawable;
import com.syteria.reader.ui.general.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

abstract class SearchView2 extends PageNode implements BookListener
{
	/**
	 * Receives the clicked row's position, which getResult maps back to a SearchItem.
	 */
	public static interface OnResultClickListener
	{
		void onResultClick(int index);
	}

	private final OnResultClickListener resultListener;

	protected final EditText searchInput;
	protected final BoxView resultBox;
	protected final QzWebListView resultList;

	/**
	 * Results for the current query, accumulated across batches and cleared on every new query.
	 */
	private final ArrayList<SearchItem> results = new ArrayList<SearchItem>();
	/**
	 * Compared by identity in onSearchResult, so batches for a cancelled or replaced request are
	 * ignored.
	 */
	private SearchResult searchTask = null;
	/**
	 * True after a new query or after a full batch of five, meaning loadItems may request more.
	 */
	private boolean hasMore = false;
	/**
	 * True from the moment a batch is requested until onSearchResult receives it.
	 */
	private boolean searchDone = false;

	/**
	 * Both colours are read when drawing; set borderColor before onEnter, since the row divider
	 * takes it only there.
	 */
	protected int promptColor = Color.WHITE;
	protected int borderColor = Color.WHITE;

	protected final Document document = getContext2().getComponent(ReadingFeature.class).getDocument();

	public SearchView2(ComponentHost host, OnResultClickListener listener)
	{
		super(host, R.layout.reading__search_text_view);

		this.resultListener = listener;

		// Registers for onSearchResult, the only callback this class acts on.
		document.addBookListener(this);

		searchInput = (EditText) findView(R.id.reading__search_text_view__input);
		searchInput.setTypeface(ReaderEnvironment.getInstance().getPrimaryTypeface());
		searchInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke cancels the previous search and starts a new one; a fresh
				// adapter makes the list start from empty, and deactivate then shows the loading
				// state.
				search(s.toString());
				resultList.setAdapter(new ResultAdapter());
				resultList.refresh();
				deactivate();
			}
		});

		resultBox = (BoxView) findView(R.id.reading__search_text_view__result_box);

		resultList = (QzWebListView) findView(R.id.reading__search_text_view__result_list);
		resultList.setPullRefreshEnabled(false);
		resultList.setBackgroundColor(Color.TRANSPARENT);
		resultList.setAdapter(new ResultAdapter());
		// Draws a 1-pixel rounded border in borderColor, with a 5 dp corner radius, behind the
		// list.
		resultList.setBackgroundDrawable(new Drawable()
		{
			@Override
			public void setAlpha(int i)
			{
			}

			@Override
			public void setColorFilter(ColorFilter cf)
			{
			}

			@Override
			public int getOpacity()
			{
				return 0;
			}

			@Override
			public void draw(Canvas canvas)
			{
				// Pooled objects, returned to their pools at the end of draw.
				RectF rect = DensityUtil.rectFPool.acquire();
				Paint paint = DensityUtil.paintPool.acquire();

				rect.set(getBounds());
				// Trimming one pixel from right and bottom, then insetting by half a pixel,
				// centres the 1-pixel stroke inside the bounds; for example, bounds 0 to 100
				// become 0.5 to 98.5.
				rect.right -= 1;
				rect.bottom -= 1;
				rect.inset(0.5f, 0.5f);

				paint.setAntiAlias(true);
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(borderColor);
				canvas.drawRoundRect(rect, DensityUtil.dip2px(getContext2(), 5), DensityUtil.dip2px(getContext2(), 5), paint);

				DensityUtil.rectFPool.release(rect);
				DensityUtil.paintPool.release(paint);
			}

			@Override
			public boolean getPadding(Rect padding)
			{
				// A 2-pixel padding on every side keeps rows off the border.
				padding.set(2, 2, 2, 2);
				return true;
			}
		});
		resultList.setOnItemClickListener(new HatGridView.OnItemClickListener()
		{
			@Override
			public void onItemClick(HatGridView parent, View view, int position)
			{
				// Hides the keyboard before passing the position to the panel's listener.
				UiUtils.hideKeyboard(SearchView2.this.getContext2(), searchInput);
				resultListener.onResultClick(position);
			}
		});
		resultList.setOnScrollListener(new LinearScrollView2.OnScrollListener()
		{
			@Override
			public void onScroll(LinearScrollView2 scrollView, boolean moved)
			{
			}

			@Override
			public void onScrollStateChanged(LinearScrollView2 scrollView, LinearScrollView2.ScrollState prevState,
					LinearScrollView2.ScrollState newState)
			{
				// Starting a drag on the list also hides the keyboard.
				if (newState == LinearScrollView2.ScrollState.DRAG)
				{
					UiUtils.hideKeyboard(SearchView2.this.getContext2(), searchInput);
				}
			}});

		// Fixes the panel at 320 dp wide and lets its height follow the content.
		getContentView().setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2px(getContext2(), 320), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void getActiveChild()
	{
		// Showing the keyboard is deferred until the scheduler reports idle.
		IdleScheduler.runWhenIdle(new IdleCallback()
		{
			@Override
			public boolean onIdle()
			{
				UiUtils.showKeyboard(getContext2(), searchInput);
				return false;
			}
		});
	}

	public void setQueryText(String text)
	{
		// Each edit goes through the text watcher, so appending the text starts a new search for
		// it.
		searchInput.getText().clear();
		searchInput.getText().append(text);
	}

	/**
	 * Returns true when a batch is already outstanding or has just been requested, and false when
	 * no more results can exist.
	 */
	public boolean activate()
	{
		if (searchDone)
		{
			return true;
		}

		if (!hasMore)
		{
			return false;
		}

		// hasMore is only set together with a non-null searchTask, in search and in
		// onSearchResult.
		assert (searchTask != null);
		// Continues the previous request for five more results and replaces searchTask, so the
		// identity check in onSearchResult matches the new request.
		searchTask = getContext2().getComponent(ReadingFeature.class).getDocument().searchMore(searchTask, 5);

		searchDone = true;
		return true;
	}

	/** Whether a batch of results is still being searched for. */
	public boolean isSearching()
	{
		return searchDone;
	}

	public SearchItem getResult(int position)
	{
		if (position >= 0 && position < results.size())
		{
			return results.get(position);
		}
		else
		{
			return null;
		}
	}

	// BookListener

	@Override
	public void onLoaded(Document book)
	{
	}

	@Override
	public void onProgress(Document book, float percent)
	{
	}

	@Override
	public void onPagesChanged(Document book, long value)
	{
	}

	@Override
	public void onSearchResult(Document book, SearchResult search)
	{
		// Results from any request other than the current one are dropped.
		if (searchTask != search)
		{
			return;
		}
		searchDone = false;
		Collections.addAll(results, searchTask.items);
		// A full batch of five means more may follow; for example, a batch of 3 sets hasMore to
		// false. A batch of 5 sets it to true even if the next request finds nothing.
		hasMore = searchTask.items.length >= 5;

		deactivate();
	}

	@Override
	public void onLoadFailed(Document book)
	{
	}

	@Override
	public void onClosed(Document book)
	{
	}

	@Override
	protected void onEnter()
	{
		super.onEnter();

		// The divider is built with borderColor as it is at this moment.
		resultList.setRowDivider(new TopLineDrawable(borderColor));

		deactivate();
	}

	// Private

	private final void search(String query)
	{
		// The query is trimmed, so a query of only spaces counts as empty and just clears the
		// results.
		query = query.trim();

		if (searchTask != null)
		{
			searchTask.cancel();
			searchTask = null;
		}
		results.clear();
		searchDone = false;
		hasMore = false;

		if (!TextUtils.isEmpty(query))
		{
			// Requests the first batch of five; setting searchDone and hasMore makes the list show
			// its loading row.
			searchTask = document.search(null, query, 5);
			searchDone = true;
			hasMore = true;
		}
	}

	protected void deactivate()
	{
		// With no batch outstanding, the adapter is told loading finished and whether more exists;
		// otherwise it shows loading.
		if (!searchDone)
		{
			resultList.getAdapter().onLoadFinished(hasMore);
		}
		else
		{
			resultList.getAdapter().notifyLoading();
		}
		// The result box is hidden only when there is no active query.
		if (searchTask == null)
		{
			resultBox.setVisibility(View.GONE);
		}
		else
		{
			resultBox.setVisibility(View.VISIBLE);
		}
		resultList.requestLayout();
	}

	private class ResultAdapter extends QzWebListView.LoadableAdapter 
	{
		@Override
		protected void onStartLoading()
		{
		}

		@Override
		protected void loadItems(int offset)
		{
			// If activate requested nothing, loading finishes at once; otherwise the adapter waits
			// for onSearchResult, which calls deactivate.
			activate();
			if (!searchDone)
			{
				onLoadFinished(hasMore);
			}
		}

		@Override
		public int getItemCount()
		{
			return results.size();
		}

		@Override
		public Object getItem(int position)
		{
			return results.get(position);
		}

		@Override
		public View getItemView(int position, View container, ViewGroup parent)
		{
			// A handed-back view of another kind (the list's loading row) is not reused.
			if (container == null || container.findViewById(R.id.reading__search_result_item__snippet) == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getContext2());
				container = inflater.inflate(R.layout.reading__search_result_item_view, parent, false);
			}

			TextView snippet = (TextView) container.findViewById(R.id.reading__search_result_item__snippet);

			SearchItem result = results.get(position);

			String html = result.text;
			String terms = searchInput.getText().toString().trim();
			// Offsets of the first literal match of the trimmed query are stored back into the
			// item. For example, with text "a cat sat" and query "cat", start is 2 and end is 5,
			// so "cat" is wrapped in the font tag.
			result.startOffset = html.indexOf(terms);
			result.endOffset = result.startOffset + terms.length();

			if (result.startOffset < 0)
			{
				// the snippet has no literal match, show it without highlighting
				snippet.setText(Html.fromHtml(html));
				return container;
			}

			String termsHtml = html.substring(result.startOffset, result.endOffset);
			snippet.setText(Html.fromHtml(html.substring(0, result.startOffset) 
					+ "<font color=\"#ed6c00\">" + termsHtml + "</font>"
					+ html.substring(result.endOffset)));

			return container;
		}

		@Override
		public View getEmptyView(View pagingView, ViewGroup parent)
		{
			// Without an active query there is no empty view; with one, an empty list shows the
			// no-results prompt.
			if (searchTask == null)
			{
				return null;
			}

			QzLabelView prompt = new QzLabelView(getContext2());
			prompt.setText(getString2(R.string.reading__search_text_view__nosearch_result));
			prompt.setTextColor(promptColor);
			prompt.setGravity(Gravity.CENTER);
			prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			prompt.setLayoutParams(new ItemsView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return prompt;
		}
	}
}
