/*
 * Wraps a HatGridView in a frame and adds pull-to-refresh and paged loading on top of a
 * caller-supplied LoadableAdapter. The private WebListAdapter sits between the grid and that data
 * source. It forwards group and item views, and it chooses a first-loading view, the source's
 * empty view or a loading-more footer from the source's ListState. Drag events and hat-tip dock
 * events from the grid drive the PullRefreshState machine in setPullRefreshState, and a docked tip
 * asks for a reload 800 ms later. Source changes and layout passes call loadMoreIfNeeded, which
 * fetches another page when few items remain below the visible ones; a completed refresh undocks
 * the tip. Most other public methods forward straight to the grid.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.AdapterObserver;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.HatGridView;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.core.ui.ScrollDetector;

public class QzWebListView extends FrameLayout implements LinearScrollView2 {
	/**
	 * Picks the tip text colour and arrow icon applied in setUiStyle; DARK uses a translucent
	 * white text colour and the light icon.
	 */
	public static enum UiStyle {
		NORMAL,
		DARK;
	}
	
	/**
	 * Steps of the pull gesture. setPullRefreshState allows only NO_REFRESH→DOWN, DOWN→NO_REFRESH
	 * or RELEASE, RELEASE→DOWN or REFRESHING, REFRESHING→REFRESH_DONE, and REFRESH_DONE→NO_REFRESH
	 * or DOWN.
	 */
	public static enum PullRefreshState {
		NO_REFRESH,
		DOWN_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING,
		REFRESH_DONE;
	}
	
	/**
	 * Load progress of the data source. WebListAdapter reads it to decide the visible item count,
	 * the empty view and whether the footer shows a spinner.
	 */
	public static enum ListState {
		UNKOWN,			// 初始或刷新等待界面
		EMPTY,			// 空列表
		ERROR,			// 加载失败
		MORE_TO_LOAD,	// 等待加载更多
		FIRST_LOADING,	// 正在初次加载界面数据
		LOADING_MORE,	// 正在加载更多数据
		LOADING_UPDATES,// 正在更新界面
		LOADING_COMPLETE;	// 加载完毕，没有更多数据
	};
	
	/**
	 * Base for data sources. A subclass implements onStartLoading and loadItems, then reports
	 * results through onLoadFinished. Until it does, the state stays in a loading value and
	 * isLoading makes every later startLoad return early.
	 */
	public static abstract class LoadableAdapter extends HatGridView.GridAdapter {
		/**
		 * Written only by this class's own methods; WebListAdapter reads it through getListState2.
		 */
		private ListState listState = ListState.UNKOWN;
		
		public final ListState getListState2() {
			return listState;
		}
		
		/**
		 * The outcome depends on the item count as well as hasMore. With 0 items the state is
		 * EMPTY even when hasMore is true. With 20 items and hasMore true it is MORE_TO_LOAD,
		 * which lets loadMoreIfNeeded request the next page.
		 */
		public final void onLoadFinished(boolean hasMore) {
			if (getItemCount() > 0) {
				listState = hasMore ?
						ListState.MORE_TO_LOAD :
						ListState.LOADING_COMPLETE;
			} else {
				listState = ListState.EMPTY;
			}
			// Notifies the adapter's observers; WebListAdapter registers itself as one in
			// setDataSource.
			super.notifyItemsChanged();
		}
		
		/** A load is running: the list shows its loading view, or its loading footer below the items. */
		public final void notifyLoading() {
			// With 0 items this gives FIRST_LOADING, where getEmptyView shows the first-loading
			// layout. With, say, 30 items it gives LOADING_MORE, where hasMoreToLoad keeps the
			// footer spinner visible.
			listState = getItemCount() > 0 ? ListState.LOADING_MORE : ListState.FIRST_LOADING;
			super.notifyItemsChanged();
		}

		protected abstract void onStartLoading();
		protected abstract void loadItems(int count);
		
		/**
		 * Consulted only by a non-forced startLoad. Returning true ends that call in
		 * LOADING_UPDATES without onStartLoading or loadItems, so the subclass must later call
		 * onLoadFinished itself to leave that state.
		 */
		protected boolean hasCache() {
			return false;
		};
		
		/**
		 * Does nothing while a load is running. A non-forced call first marks LOADING_UPDATES and
		 * may stop there when a cache exists. A forced call, or one without a cache, runs
		 * onStartLoading, switches to FIRST_LOADING and asks for a first page of 50.
		 */
		private final void startLoad(boolean force) {
			if (isLoading()) {
				return;
			}
			
			if (!force) {
				listState = ListState.LOADING_UPDATES;
				if (hasCache()) {
					return;
				}
			}
			
			// Runs before the state becomes FIRST_LOADING and before loadItems is called.
			onStartLoading();
			
			listState = ListState.FIRST_LOADING;
			loadItems(50);
			
			// The cached path returns before this line, so observers are not told about
			// LOADING_UPDATES.
			super.notifyItemsChanged();
		}
		
        /**
         * Neither checks isLoading nor notifies observers. Its only path, through
         * WebListAdapter.loadMore from loadMoreIfNeeded, is reached only in MORE_TO_LOAD.
         */
        private final void startLoadMore(int limit) {
        	listState = ListState.LOADING_MORE;
        	loadItems(limit);
        }
        
        /**
         * UNKOWN, EMPTY, ERROR, MORE_TO_LOAD and LOADING_COMPLETE all count as idle here.
         */
        private final boolean isLoading() {
			return listState == ListState.FIRST_LOADING
					|| listState == ListState.LOADING_MORE
					|| listState == ListState.LOADING_UPDATES;
		}
	}
	
	/**
	 * The adapter the grid actually holds. It forwards to the current LoadableAdapter, returns 0
	 * or null while none is set, and observes the source so that its changes refresh the grid and
	 * reach onDataChanged.
	 */
	private class WebListAdapter extends HatGridView.GridAdapter implements AdapterObserver {
		private LoadableAdapter dataSource = null;
		
		public final LoadableAdapter getDataSource() {
			return dataSource;
		}
		
		/**
		 * Unregisters from the previous source before switching, so that source's notifications
		 * stop reaching this view. Passing null detaches the current source.
		 */
		public final void setDataSource(LoadableAdapter value) {
			if (dataSource != null) {
				dataSource.unregisterObserver(this);
			}
			
			dataSource = value;
			
			if (dataSource != null) {
				dataSource.registerObserver(this);
			}
		}
		
		public final boolean isLoading() {
			if (dataSource == null) {
				return false;
			}
			
			return dataSource.isLoading();
		}
		
		/**
		 * True while another page is waiting or one is on its way. This drives the footer spinner
		 * and the delayed load check after scrolling stops.
		 */
		public final boolean hasMoreToLoad() {
			return getListState3() == ListState.MORE_TO_LOAD || getListState3() == ListState.LOADING_MORE;
		}
		
		/**
		 * Reports 0 in UNKOWN and EMPTY even if the source already holds items. A null source
		 * yields UNKOWN here, so dataSource is never dereferenced while null.
		 */
		public final int getDataCount() {
			if (getListState3() == ListState.UNKOWN || getListState3() == ListState.EMPTY) {
				return 0;
			}
			
			return dataSource.getItemCount();
		}
		
		public final ListState getListState3() {
			if (dataSource == null) {
				return ListState.UNKOWN;
			}
			
			return dataSource.getListState2();
		}
		
        public final void loadData(boolean forceRefresh) {
        	if (dataSource == null) {
        		return;
        	}
        	
        	dataSource.startLoad(forceRefresh);
        }
        
        public void loadMore() {
        	if (dataSource == null) {
        		return;
        	}
        	
        	// Asks for about three screens of items, clamped to 50..100. For example, 12 visible
        	// gives 36 and then 50, 25 visible gives 75, and 40 visible gives 120 and then 100.
        	final int itemCount = grid.getVisibleItemCount() * 3;
        	dataSource.startLoadMore(Math.max(50, Math.min(itemCount, 100)));
        }
		
		@Override
		public int getGroupCount() {
			if (dataSource == null) {
				return 0;
			}
			
			return dataSource.getGroupCount();
		}
		
		@Override
		public int getGroupSize(int groupPosition) {
			if (dataSource == null) {
				return 0;
			}
			
			return dataSource.getGroupSize(groupPosition);
		}
		
		@Override
		public View getGroupTitleView(int groupPosition, View convertView, ViewGroup parent) {
			if (dataSource == null) {
				return null;
			}
			
			return dataSource.getGroupTitleView(groupPosition, convertView, parent);
		}
		
		@Override
		public final int getItemCount() {
			return getDataCount();
		}
		
		@Override
		public final Object getItem(int position) {
			return dataSource.getItem(position);
		}
		
		/**
		 * In UNKOWN and FIRST_LOADING this inflates the shared first-loading layout on every call
		 * and ignores convertView. In EMPTY and ERROR it hands the source a null convertView. No
		 * other state is expected here: it asserts and returns null.
		 */
		@Override
		public final View getEmptyView(View convertView, ViewGroup parent) {
			if (dataSource == null) {
				return null;
			}
			
			LayoutInflater inflater;
			switch (getListState3()) {
			case UNKOWN:
			case FIRST_LOADING:
				inflater = LayoutInflater.from(getContext());
				return inflater.inflate(
						R.layout.general__web_first_loading_view,
						parent, false);
			case EMPTY:
			case ERROR:
				return dataSource.getEmptyView(null, parent);
			default:
				assert(false);
				return null;
			}
		}
		
		@Override
		public final View getGroupHeaderView(int group, View convertView, ViewGroup parent) {
			if (dataSource == null) {
				return null;
			}
			
			return dataSource.getGroupHeaderView(group, convertView, parent);
		}
		
		/**
		 * Reuses convertView only when its root id matches the loading-more layout and inflates a
		 * fresh one otherwise. The source's own footer is requested only when nothing more will
		 * load, and it lives as the sole child of the footer frame. While more is coming,
		 * newFooterView stays null, so any existing footer is removed and the spinner shows
		 * instead.
		 */
		@Override
		public final View getGroupFooterView(int group, View convertView, ViewGroup parent) {
			View footerView = null;
			View loadingView = null;
			if (convertView == null
					|| convertView.getId() != R.id.general__dk_web_loading_more_view__root) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.general__web_loading_more_view,
						parent, false);
			}
			
			loadingView = convertView.findViewById(R.id.general__web_loading_more_view__loading);
			
			FrameLayout footerFrame = (FrameLayout) convertView.findViewById(
					R.id.general__web_loading_more_view__footer_frame);
			if (footerFrame.getChildCount() > 0) {
				footerView = footerFrame.getChildAt(0);
			}
			
			View newFooterView = null;
			if (dataSource != null && !hasMoreToLoad()) {
				newFooterView = dataSource.getGroupFooterView(group, footerView, footerFrame);
			}
			
			// The frame's child is swapped only when the source returns a different view. Passing
			// the current footer as convertView lets the source return it unchanged and avoid a
			// remove and re-add.
			if (footerView != newFooterView) {
				if (footerView != null) {
					footerFrame.removeView(footerView);
				}
				if (newFooterView != null) {
					footerFrame.addView(newFooterView);
				}
			}
			
			loadingView.setVisibility(hasMoreToLoad() ? View.VISIBLE : View.GONE);
			return convertView;
		}
		
		@Override
		public final View getItemView(int position, View convertView, ViewGroup parent) {
			assert(dataSource != null);
			return dataSource.getItemView(position, convertView, parent);
		}
		
		/**
		 * Observer callback from the source. It refreshes the grid through this adapter's own
		 * notifyItemsChanged, then lets onDataChanged load more or finish a pull refresh.
		 */
		@Override
		public final void onItemsChanged(int size) {
			if (dataSource == null) {
				return;
			}
			
			notifyItemsChanged();
			onDataChanged(size);
		}
		
		/**
		 * An append is handled exactly like a full change.
		 */
		@Override
		public final void onItemsAppended(int totalSize, int appendedSize) {
			onItemsChanged(getItemCount());
		}
	}
	
	/**
	 * The single child, sized to fill this frame; most public methods delegate to it.
	 */
	private final HatGridView grid;
	private final ImageView icon;
	private final QzLabelView pullDownTip;
	private final QzLabelView releaseTip;
	private final QzLabelView refreshingTip;
	private final QzLabelView refreshedTip;
	/**
	 * Tip view built by the grid in the constructor. Its visibility, set by setPullRefreshEnabled,
	 * decides whether a drag may start a pull refresh.
	 */
	private final View hatTipView;
	
	private final WebListAdapter adapter;
	
	private UiStyle uiStyle = UiStyle.NORMAL;
	/**
	 * Changed only through setPullRefreshState, which enforces the allowed transitions.
	 */
	private PullRefreshState pullRefreshState = PullRefreshState.NO_REFRESH;
	
	/**
	 * Caller's listener. The grid's own listener does the internal handling first and then
	 * forwards to this one.
	 */
	private OnScrollListener scrollListener = null;
	private HatGridView.OnItemClickListener itemClickListener = null;
	private HatGridView.OnItemLongPressListener itemLongPressListener = null;
	
	public QzWebListView(Context context) {
		this(context, null);
	}
	
	public QzWebListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Routes the grid's hat callbacks to onHatMoved and onHatLayoutChanged, which are empty
		// here and can be overridden by a subclass of this view.
		grid = new HatGridView(context) {
			@Override
			protected void onHatMoved(PointF center) {
				QzWebListView.this.onHatMoved(center);
			}
			
			@Override
			protected void onHatLayoutChanged(ScrollState state, RectF position) {
				QzWebListView.this.onHatLayoutChanged(state, position);
			}
		};
		grid.setHatTipView(R.layout.general__web_pull_refresh_view);
		// Top margin of 60 dp, converted to pixels for the current density.
		grid.setHatTipMargin(0, DensityUtil.dip2px(getContext(), 60.0f), 0, 0);
		hatTipView = grid.getHatTipView();
		icon = (ImageView) hatTipView.findViewById(R.id.general__web_pull_refresh_view__icon);
		pullDownTip = (QzLabelView) hatTipView.findViewById(
				R.id.general__web_pull_refresh_view__pull_down_tip);
		releaseTip = (QzLabelView) hatTipView.findViewById(
				R.id.general__web_pull_refresh_view__release_tip);
		refreshingTip = (QzLabelView) hatTipView.findViewById(
				R.id.general__web_pull_refresh_view__refreshing_tip);
		refreshedTip = (QzLabelView) hatTipView.findViewById(
				R.id.general__web_pull_refresh_view__refreshed_tip);
		
		grid.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(LinearScrollView2 scrollView, ScrollState oldState, ScrollState newState) {
				// When scrolling stops with pages still pending, this waits 800 ms and checks
				// again that the grid is still idle. A short pause between flings therefore does
				// not start a load.
				if (newState == ScrollState.IDLE && adapter.hasMoreToLoad()) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getScrollState() == ScrollState.IDLE) {
								loadMoreIfNeeded();
							}
						}
					}, 800);
				}
				
				// At drag start, a hidden tip forces NO_REFRESH. When the tip is visible and no
				// refresh is running, a data load already in progress also gives NO_REFRESH, so a
				// pull cannot start a second load. Otherwise the state becomes DOWN_TO_REFRESH and
				// the tip may dock.
				if (newState == ScrollState.DRAG) {
					if (hatTipView.getVisibility() != View.VISIBLE) {
						setPullRefreshState(PullRefreshState.NO_REFRESH);
					} else if (pullRefreshState != PullRefreshState.REFRESHING) {
						if (adapter.isLoading()) {
							setPullRefreshState(PullRefreshState.NO_REFRESH);
						} else {
							setPullRefreshState(PullRefreshState.DOWN_TO_REFRESH);
							grid.setHatTipDockable(true);
						}
					}
				}
				
				// At drag end, docking stays enabled only if the pull passed the release point or
				// a refresh is already running; otherwise it is turned off.
				if (oldState == ScrollState.DRAG) {
					grid.setHatTipDockable(pullRefreshState == PullRefreshState.RELEASE_TO_REFRESH
							|| pullRefreshState == PullRefreshState.REFRESHING);
				}
				
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(scrollView, oldState, newState);
				}
			}
			
			@Override
			public void onScroll(LinearScrollView2 scrollView, boolean reachEdge) {
				if (scrollListener != null) {
					scrollListener.onScroll(scrollView, reachEdge);
				}
			}
		});
		
		// Maps grid tip states to pull states: DOCKING gives RELEASE_TO_REFRESH, UNDOCKING gives
		// DOWN_TO_REFRESH, DOCKED gives REFRESHING. A step the transition table rejects is
		// dropped, but the DOCKED branch still posts its load.
		grid.setOnHatTipStateChange(new HatGridView.OnHatTipStateChangeListener() {
			@Override
			public void onHatTipStateChanged(HatGridView.HatTipState oldState, HatGridView.HatTipState newState) {
				if (newState == HatGridView.HatTipState.DOCKING) {
					// grid view下拉，tip即将停靠
					setPullRefreshState(PullRefreshState.RELEASE_TO_REFRESH);
				} else if (newState == HatGridView.HatTipState.UNDOCKING) {
					// grid view松开，tip即将弹开
					setPullRefreshState(PullRefreshState.DOWN_TO_REFRESH);
				} else if (newState == HatGridView.HatTipState.DOCKED) {
					// grid view下拉，tip已停靠
					setPullRefreshState(PullRefreshState.REFRESHING);
					// By the time requestLoad runs, the state is normally REFRESHING, which turns
					// off its UNKOWN/EMPTY forcing clause. The load is therefore a non-forced
					// startLoad that may be satisfied from cache.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							requestLoad(false);
						}
					}, 800);
				}
			}
		});
		
		addView(grid, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColor(getResources().getColor(R.color.general__shared__eeeeee));
		
		adapter = new WebListAdapter();
		grid.setAdapter(adapter);
	}
	
	/**
	 * Does nothing when the style is unchanged. Because the field starts as NORMAL, a first call
	 * with NORMAL applies no colours and the layout's own colours remain.
	 */
	public final void setUiStyle(UiStyle style) {
		if (uiStyle == style) {
			return;
		}
		
		uiStyle = style;
		if (uiStyle == UiStyle.DARK) {
			final int textColor = getResources().getColor(R.color.general__shared__ffffff80);
			pullDownTip.setTextColor(textColor);
			releaseTip.setTextColor(textColor);
			refreshingTip.setTextColor(textColor);
			refreshedTip.setTextColor(textColor);
			icon.setImageDrawable(
					getResources().getDrawable(R.drawable.general__web_pull_refresh_view__icon_light));
		} else {
			final int textColor = getResources().getColor(R.color.general__shared__99999980);
			pullDownTip.setTextColor(textColor);
			releaseTip.setTextColor(textColor);
			refreshingTip.setTextColor(textColor);
			refreshedTip.setTextColor(textColor);
			icon.setImageDrawable(
					getResources().getDrawable(R.drawable.general__web_pull_refresh_view__icon));
		}
	}
	
	public final LoadableAdapter getAdapter() {
		return adapter.getDataSource();
	}
	
	/**
	 * Swaps the source and asks for NO_REFRESH, which the table accepts only from DOWN_TO_REFRESH
	 * or REFRESH_DONE. No load starts here; refresh does that.
	 */
	public final void setAdapter(LoadableAdapter value) {
		adapter.setDataSource(value);
		setPullRefreshState(PullRefreshState.NO_REFRESH);
	}
	
	public final int getStretchMode() {
		return grid.getStretchMode();
	}
	
	public final void setStretchMode(int stretchMode) {
		grid.setStretchMode(stretchMode);
	}
	
	public final Drawable getItemsBackground() {
		return grid.getItemsBackground();
	}
	
	public final void setItemsBackground(int resId) {
		grid.setItemsBackground(resId);
	}
	
	public final void setItemsBackground(Drawable value) {
		grid.setItemsBackground(value);
	}
	
	public final int getNumColumns() {
		return grid.getNumColumns();
	}
	
	public final void setNumColumns(int value) {
		grid.setNumColumns(value);
	}
	
	public final int getColumnCount() {
		return grid.getColumnCount();
	}
	
	public final Drawable getColumnDivider() {
		return grid.getColumnDivider();
	}
	
	public final void setColumnDivider(Drawable value) {
		grid.setColumnDivider(value);
	}
	
	public final int getColumnSpacing() {
		return grid.getColumnSpacing();
	}
	
	public final void setColumnSpacing(int value) {
		grid.setColumnSpacing(value);
	}
	
	public final int getRowCount() {
		return grid.getRowCount();
	}
	
	public final Drawable getRowBackground() {
		return grid.getRowBackground();
	}
	
	public final void setRowBackground(int resId) {
		grid.setRowBackground(getResources().getDrawable(resId));
	}
	
	public final void setRowBackground(Drawable value) {
		grid.setRowBackground(value);
	}
	
	public final Drawable getRowDivider() {
		return grid.getRowDivider();
	}
	
	public final void setRowDivider(int resId) {
		grid.setRowDivider(resId);
	}
	
	public final void setRowDivider(Drawable value) {
		grid.setRowDivider(value);
	}
	
	public final int getRowSpacing() {
		return grid.getRowSpacing();
	}
	
	public final void setRowSpacing(int value) {
		grid.setRowSpacing(value);
	}
	
	public final ListState getListState() {
		return adapter.getListState3();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the tip's space. Only VISIBLE enables pulling in the drag
	 * handler.
	 */
	public final void setPullRefreshEnabled(boolean value) {
		hatTipView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}
	
	public final int getHeaderSink() {
		return grid.getHeaderSink();
	}
	
	public final void setHeaderSink(int value) {
		grid.setHeaderSink(value);
	}
	
	public final int getFooterRise() {
		return grid.getFooterRise();
	}
	
	public final void setFooterRise(int value) {
		grid.setFooterRise(value);
	}
	
	public final void setTitleView(View value) {
		grid.setTitleView(value);
	}
	
	public final void setHatBackgroundView(View hatBackgroundView) {
	}
	
	public final View getHatBackgroundView() {
		return grid.getHatBackgroundView();
	}
	
	public final void setHatTipView(View value) {
		grid.setHatTipView(value);
	}
	
	public final void setHatBodyView(View value) {
		grid.setHatBodyView(value);
	}
	
	public final View getHatBodyView() {
		return grid.getHatBodyView();
	}
	
	public final int getHatBodyVisibleHeight() {
		return grid.getHatBodyVisibleHeight();
	}
	
	public final View getBrimView() {
		return grid.getBrimView();
	}
	
	public final void setBrimView(View value) {
		grid.setBrimView(value);
	}
	
	public final void setClipGridToBrim(boolean value) {
		grid.setClipGridToBrim(value);
	}
	
	public final int getHatVisibleHeight() {
		return grid.getHatVisibleHeight();
	}
	
	public final void setFastToTopEnable(boolean value) {
		grid.setFastToTopEnabled(value);
	}
	
	public final int getItemCount() {
		return grid.getItemCount();
	}
	
	public final void refresh() {
		refresh(false);
	}
	
	/**
	 * Ignored while a pull refresh is running; otherwise it goes through requestLoad, which may
	 * force a fresh load.
	 */
	public final void refresh(boolean forceRefresh) {
		if (pullRefreshState == PullRefreshState.REFRESHING) {
			return;
		}
		requestLoad(forceRefresh);
	}
	
	public final PullRefreshState getPullRefreshState() {
		return pullRefreshState;
	}
	
	public final int getListScrollX() {
		return grid.getGridScrollX();
	}
	
	public final int getListScrollY() {
		return grid.getGridScrollY();
	}
	
	/**
	 * The caller's listener is stored and the grid gets a wrapper that reads the field at click
	 * time. While LOADING_MORE, a tap on the last position is dropped. With 30 items, for example,
	 * a tap on position 29 is ignored.
	 */
	public final void setOnItemClickListener(final HatGridView.OnItemClickListener listener) {
		itemClickListener = listener;
		grid.setOnItemClickListener(new HatGridView.OnItemClickListener() {
			@Override
			public void onItemClick(HatGridView root, View v, int position) {
				if (getListState() == ListState.LOADING_MORE
						&& position == adapter.getItemCount() - 1) {
					return;
				}
				
				if (itemClickListener != null) {
					itemClickListener.onItemClick(root, v, position);
				}
			}
		});
	}
	
	/**
	 * Same wrapping as setOnItemClickListener: a long press on the last position is dropped while
	 * LOADING_MORE.
	 */
	public final void setOnItemLongPressListener(final HatGridView.OnItemLongPressListener listener) {
		itemLongPressListener = listener;
		grid.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
			@Override
			public void onItemLongPress(HatGridView root, View v, int position) {
				if (getListState() == ListState.LOADING_MORE
						&& position == adapter.getItemCount() - 1) {
					return;
				}
				
				if (itemLongPressListener != null) {
					itemLongPressListener.onItemLongPress(root, v, position);
				}
			}
		});
	}
	
	public final int getGroupCount() {
		return grid.getGroupCount();
	}
	
	public final View getTitleView() {
		return grid.getTitleView();
	}
	
	public int getContentWidth() {
		return grid.getContentWidth();
	}
	
	public int getContentHeight() {
		return grid.getContentHeight();
	}
	
	public boolean getThumbEnabled() {
		return grid.getThumbEnabled();
	}
	
	public void setThumbEnabled(boolean value) {
		grid.setThumbEnabled(value);
	}
	
	public boolean getSeekEnabled() {
		return grid.getSeekEnabled();
	}
	
	public void setSeekEnabled(boolean value) {
		grid.setSeekEnabled(value);
	}
	
	public int getHorizontalThumbMarginLeft() {
		return grid.getHorizontalThumbMarginLeft();
	}
	
	public int getHorizontalThumbMarginTop() {
		return grid.getHorizontalThumbMarginTop();
	}
	
	public int getHorizontalThumbMarginRight() {
		return grid.getHorizontalThumbMarginRight();
	}
	
	public int getHorizontalThumbMarginBottom() {
		return grid.getHorizontalThumbMarginBottom();
	}
	
	public int getVerticalThumbMarginLeft() {
		return grid.getVerticalThumbMarginLeft();
	}
	
	public int getVerticalThumbMarginTop() {
		return grid.getVerticalThumbMarginTop();
	}
	
	public int getVerticalThumbMarginRight() {
		return grid.getVerticalThumbMarginRight();
	}
	
	public int getVerticalThumbMarginBottom() {
		return grid.getVerticalThumbMarginBottom();
	}
	
	public Drawable getHorizontalThumbDrawable() {
		return grid.getHorizontalThumbDrawable();
	}
	
	public void setHorizontalThumbDrawable(Drawable drawable) {
		grid.setHorizontalThumbDrawable(drawable);
	}
	
	public Drawable getVerticalThumbDrawable() {
		return grid.getVerticalThumbDrawable();
	}
	
	public void setVerticalThumbDrawable(Drawable drawable) {
		grid.setVerticalThumbDrawable(drawable);
	}
	
	public Drawable getHorizontalSeekDrawable() {
		return grid.getHorizontalSeekDrawable();
	}
	
	public void setHorizontalSeekDrawable(Drawable drawable) {
		grid.setHorizontalSeekDrawable(drawable);
	}
	
	public Drawable getVerticalSeekDrawable() {
		return grid.getVerticalSeekDrawable();
	}
	
	public void setVerticalSeekDrawable(Drawable drawable) {
		grid.setVerticalSeekDrawable(drawable);
	}
	
	public ScrollDetector getScrollDetector() {
		return grid.getScrollDetector();
	}
	
	public final ScrollState getScrollState() {
		return grid.getScrollState();
	}
	
	public final int getIdleTime() {
		return grid.getIdleTime();
	}
	
	public final int getScrollTime() {
		return grid.getScrollTime();
	}
	
	public int getScrollFinalX() {
		return grid.getScrollFinalX();
	}
	
	public int getScrollFinalY() {
		return grid.getScrollFinalY();
	}
	
	public final void setScrollInterpolator(Interpolator value) {
		grid.setScrollInterpolator(value);
	}
	
	public ScrollbarMode getHorizontalOverScrollMode() {
		return grid.getHorizontalOverScrollMode();
	}

	public void setHorizontalOverScrollMode(ScrollbarMode value) {
		grid.setHorizontalOverScrollMode(value);
	}
	
	public ScrollbarMode getVerticalOverScrollMode() {
		return grid.getVerticalOverScrollMode();
	}

	public void setVerticalOverScrollMode(ScrollbarMode value) {
		grid.setVerticalOverScrollMode(value);
	}
	
	public final int getMaxOverScrollWidth() {
		return grid.getMaxOverScrollWidth();
	}
	
	public final void setMaxOverScrollWidth(int value) {
		grid.setMaxOverScrollWidth(value);
	}
	
	public int getMaxOverScrollHeight() {
		return grid.getMaxOverScrollHeight();
	}
	
	public final void setMaxOverScrollHeight(int value) {
		grid.setMaxOverScrollHeight(value);
	}
	
	public final Rect getViewportBounds() {
		return grid.getViewportBounds();
	}
	
	@Override
	public final void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}
	
	@Override
	public void scrollBy(int x, int y) {
		grid.scrollBy(x, y);
	}
	
	@Override
	public void scrollTo(int x, int y) {
		grid.scrollTo(x, y);
	}
	
	/**
	 * Each layout pass checks for more data, so a first page too short to leave enough items below
	 * the visible ones pulls in the next page without any scrolling.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		loadMoreIfNeeded();
	}
	
	/**
	 * Hook; returning true requests a page whenever the state is MORE_TO_LOAD, whatever the scroll
	 * position.
	 */
	protected boolean shouldLoadMore() {
		return false;
	}

	protected void onHatMoved(PointF hatPosition) {
	}
	
	protected void onHatLayoutChanged(ScrollState state, RectF position) {
	}
	
	/**
	 * Runs after each source change. A running pull refresh completes once the source has left
	 * LOADING_UPDATES and FIRST_LOADING. LOADING_MORE does not hold it back. The done tip then
	 * shows, and the tip undocks 300 ms later.
	 */
	private final void onDataChanged(int size) {
		loadMoreIfNeeded();
		
		// 完成下拉刷新
		if (pullRefreshState == PullRefreshState.REFRESHING
				&& getListState() != ListState.LOADING_UPDATES
				&& getListState() != ListState.FIRST_LOADING) {
			setPullRefreshState(PullRefreshState.REFRESH_DONE);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					grid.undockHatTip();
				}
			}, 300);
		}
	}
	
	/**
	 * Updates only what differs between neighbouring states and relies on the transition table for
	 * the rest. DOWN_TO_REFRESH reached from NO_REFRESH just shows the pull tip, because
	 * NO_REFRESH already hid all the others.
	 */
	private final void updateRefreshViews(PullRefreshState oldState, PullRefreshState newState) {
		switch (newState) {
		case NO_REFRESH:
			stopSpin();
			
			pullDownTip.setVisibility(View.INVISIBLE);
			releaseTip.setVisibility(View.INVISIBLE);
			refreshingTip.setVisibility(View.INVISIBLE);
			refreshedTip.setVisibility(View.INVISIBLE);
			
			break;
		case DOWN_TO_REFRESH:
			pullDownTip.setVisibility(View.VISIBLE);
			// Returning from RELEASE_TO_REFRESH clears the icon translation started by
			// rotateIconUp and hides the release tip. Returning from REFRESH_DONE hides the done
			// tip.
			if (oldState == PullRefreshState.RELEASE_TO_REFRESH) {
				rotateIconDown();
				releaseTip.setVisibility(View.INVISIBLE);
			} else if (oldState == PullRefreshState.REFRESH_DONE) {
				stopSpin();
				refreshedTip.setVisibility(View.INVISIBLE);
			}
			break;
		case RELEASE_TO_REFRESH:
			releaseTip.setVisibility(View.VISIBLE);
			pullDownTip.setVisibility(View.INVISIBLE);
			rotateIconUp();
			break;
		case REFRESHING:
			refreshingTip.setVisibility(View.VISIBLE);
			releaseTip.setVisibility(View.INVISIBLE);
			startRefreshSpin();
			break;
		case REFRESH_DONE:
			stopSpin();
			refreshedTip.setVisibility(View.VISIBLE);
			refreshingTip.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	// 先尝试加载缓存，再加载新数据
	private final void requestLoad(boolean forceRefresh) {
		// Parsed as forceRefresh || ((UNKOWN || EMPTY) && not REFRESHING). A plain refresh on an
		// EMPTY list outside a pull is therefore forced past the cache. A pull refresh on the same
		// list, or any call in MORE_TO_LOAD, stays non-forced.
		adapter.loadData(forceRefresh
						|| (getListState() == ListState.UNKOWN
						|| getListState() == ListState.EMPTY)
						&& pullRefreshState != PullRefreshState.REFRESHING);
	}
	
	private final void loadMoreIfNeeded() {
		if (getListState() != ListState.MORE_TO_LOAD) {
			return;
		}
		
		// The +1 turns the last visible index into a count of items up to and including it.
		// Example: 100 items with last visible index 79 gives 80 and 20 remaining. With 10 visible
		// the threshold is (10 + 1) * 3 = 33, so it loads. At index 49 the 50 remaining exceed 33,
		// so it does not.
		final int lastVisibleItemIndex = grid.getLastVisibleItemIndex() + 1;
		// 剩余条目不足 (可见条目数 + 1) * 3 时加载更多数据
		if (shouldLoadMore()
				|| (grid.getItemCount() - lastVisibleItemIndex
						<= (grid.getVisibleItemCount() + 1) * 3)) {
			adapter.loadMore();
		}
	}
	
	/**
	 * Requests outside the allowed transitions are dropped without notice, and the tip views are
	 * updated only when the state really changes.
	 */
	private final void setPullRefreshState(PullRefreshState newState) {
		final PullRefreshState oldState = pullRefreshState;
		if (oldState == newState) {
			return;
		}
		
		switch (oldState) {
		case NO_REFRESH:
			if (newState == PullRefreshState.DOWN_TO_REFRESH) {
				pullRefreshState = newState;
			}
			break;
		case DOWN_TO_REFRESH:
			if (newState == PullRefreshState.NO_REFRESH
					|| newState == PullRefreshState.RELEASE_TO_REFRESH) {
				pullRefreshState = newState;
			}
			break;
		case RELEASE_TO_REFRESH:
			if (newState == PullRefreshState.DOWN_TO_REFRESH
					|| newState == PullRefreshState.REFRESHING) {
				pullRefreshState = newState;
			}
			break;
		case REFRESHING:
			if (newState == PullRefreshState.REFRESH_DONE) {
				pullRefreshState = newState;
			}
			break;
		case REFRESH_DONE:
			if (newState == PullRefreshState.NO_REFRESH
					|| newState == PullRefreshState.DOWN_TO_REFRESH) {
				pullRefreshState = newState;
			}
			break;
		default:
			break;
		}
		
		if (oldState != pullRefreshState) {
			updateRefreshViews(oldState, pullRefreshState);
		}
	}
	
	/**
	 * Starts the icon translation through DensityUtil.startTranslate; rotateIconDown clears it
	 * when the pull returns to DOWN_TO_REFRESH.
	 */
	private final void rotateIconUp() {
		DensityUtil.startTranslate(icon, 0f, 0f, -1f, 0f, 200, true, null);
	}
	
	private final void rotateIconDown() {
		DensityUtil.clearTranslate(icon, null);
	}
	
	/**
	 * Spins the icon a full turn every 500 ms at constant speed around its own centre, repeating
	 * until stopSpin clears the animation.
	 */
	private final void startRefreshSpin() {
		Animation anim = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(500);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		icon.startAnimation(anim);
	}
	
	private final void stopSpin() {
		icon.clearAnimation();
	}
}
