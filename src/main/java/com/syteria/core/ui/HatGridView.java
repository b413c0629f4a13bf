/*
 * A grouped grid fed by a GridAdapter, with extra children outside the cell layout: the hat's
 * background, body and tip, a brim, a title and an expanded panel. Pulling down moves the
 * viewport's top above 0. During a drag, onViewportChanged moves the tip state toward DOCKING and
 * lays the hat out stacked upward from 0. On release, a dockable tip raises the content top to
 * minus the tip height, so the grid rests with the tip showing until undockHatTip sets it back to
 * 0. An expanded panel widens the space after one row, and scrolling is off while it is open.
 * onMeasure measures the extra views before the grid, because their heights set where the rows
 * start.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A grouped grid under a "hat": pulling the grid down past its top shows the hat (a body view
 * and a tip view); a dockable tip keeps the hat open at the tip once released, until
 * undockHatTip. A brim view stays at the top, a title view scrolls above the first row, and a row
 * can open an expanded panel below it.
 */
public class HatGridView extends GridItemsView {

	/**
	 * DOCKING holds while a drag is pulled at least the tip height; DOCKED follows once scrolling
	 * is idle with the content top raised; UNDOCKING covers every other case and is the starting
	 * state.
	 */
	public static enum HatTipState {
		DOCKING,
		UNDOCKING,
		DOCKED
	}

	public static interface OnItemClickListener {
		void onItemClick(HatGridView gridView, View itemView, int position);
	}

	public static interface OnItemLongPressListener {
		void onItemLongPress(HatGridView gridView, View itemView, int position);
	}

	public static interface OnHatTipStateChangeListener {
		void onHatTipStateChanged(HatTipState oldState, HatTipState newState);
	}

	/** Items in groups, each group with an optional header, title and footer view. */
	public abstract static class GridAdapter extends BaseGridAdapter {
		public int getGroupCount() {
			return 1;
		}

		public int getGroupSize(int group) {
			return group == 0 ? getItemCount() : 0;
		}

		public View getGroupHeaderView(int group, View convertView, ViewGroup parent) {
			return null;
		}

		public View getGroupTitleView(int group, View convertView, ViewGroup parent) {
			return null;
		}

		public View getGroupFooterView(int group, View convertView, ViewGroup parent) {
			return null;
		}

		/** Shown, as high as the grid, when there are no items. */
		public View getEmptyView(View convertView, ViewGroup parent) {
			return null;
		}
	}

	/** A grid adapter whose item count is given as getCount. */
	public abstract static class GridItemAdapter extends GridAdapter {
		public abstract int getCount();

		@Override
		public int getItemCount() {
			return getCount();
		}
	}

	/** A grid adapter in sections: a section is a group whose title view is its section view. */
	public abstract static class BaseAdapter extends GridAdapter {
		public abstract int getSectionCount();

		public abstract int getSectionItemCount(int section);

		public View getSectionView(int section, View convertView, ViewGroup parent) {
			return null;
		}

		public Object getSectionTitle(int section) {
			return null;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public final int getGroupCount() {
			return getSectionCount();
		}

		@Override
		public final int getGroupSize(int group) {
			return getSectionItemCount(group);
		}

		@Override
		public final View getGroupTitleView(int group, View convertView, ViewGroup parent) {
			return getSectionView(group, convertView, parent);
		}
	}

	private OnItemClickListener itemClickListener = null;
	private OnItemLongPressListener itemLongPressListener = null;
	private OnHatTipStateChangeListener hatTipStateListener = null;
	/**
	 * Created in the constructor and kept as a child; it covers the pulled strip above 0.
	 */
	private final FrameLayout hatBackgroundView;
	private View hatBodyView = null;
	private View hatTipView = null;
	private final Rect hatTipMargin = new Rect();
	private boolean hatTipDockable = false;
	private HatTipState hatTipState = HatTipState.UNDOCKING;
	private View titleView = null;
	private View brimView = null;
	private boolean clipGridToBrim = false;
	/**
	 * Extra space between the brim and the title or first row.
	 */
	private int headerSink = 0;
	private int footerRise = 0;
	private boolean fastToTopEnabled = false;
	private View expandContent = null;
	private View expandHeader = null;
	private View expandFooter = null;
	private View expandMask = null;
	private int expandHeight = 0;
	/**
	 * The cell of the last item in the row the panel opens under, or -1; a non-null expandContent
	 * marks the panel as open.
	 */
	private int expandAfterCell = -1;
	private Runnable expandCollapse = null;

	public HatGridView(Context context) {
		this(context, null);
	}

	public HatGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hatBackgroundView = new FrameLayout(context);
		addOther(hatBackgroundView);
	}

	/**
	 * The view is detached from any previous parent and given a translationZ of 1, so it draws
	 * above the cells. It is added at full width and its own height.
	 */
	private void addOther(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setTranslationZ(1f);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void removeOther(View view) {
		// Only a view that is still a child of this grid is removed.
		if (view != null && view.getParent() == this) {
			removeView(view);
		}
	}

	// ---- adapter

	public void setAdapter(GridAdapter adapter) {
		setItemsAdapter(adapter);
	}

	public GridAdapter getAdapter() {
		return (GridAdapter) getItemsAdapter();
	}

	public int getGroupCount() {
		return getGroupCountOf();
	}

	@Override
	protected int getGroupCountOf() {
		final GridAdapter adapter = getAdapter();
		return adapter == null ? 0 : adapter.getGroupCount();
	}

	@Override
	protected int getGroupSizeOf(int group) {
		// Reached only while looping up to getGroupCountOf, which is 0 without an adapter.
		return getAdapter().getGroupSize(group);
	}

	@Override
	protected View getExtraView(int kind, int group, View convertView, ViewGroup parent) {
		final GridAdapter adapter = getAdapter();
		switch (kind) {
			case KIND_HEADER:
				return adapter.getGroupHeaderView(group, convertView, parent);
			case KIND_TITLE:
				return adapter.getGroupTitleView(group, convertView, parent);
			case KIND_FOOTER:
				return adapter.getGroupFooterView(group, convertView, parent);
			case KIND_EMPTY:
				return adapter.getEmptyView(convertView, parent);
		}
		return null;
	}

	// ---- item taps

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongPressListener(OnItemLongPressListener listener) {
		itemLongPressListener = listener;
	}

	@Override
	protected void onItemTapped(View view, int position, boolean longPress) {
		// A long press goes only to the long-press listener and a tap only to the click listener;
		// if the matching listener is not set, the event is dropped.
		if (longPress) {
			if (itemLongPressListener != null) {
				itemLongPressListener.onItemLongPress(this, view, position);
			}
		} else if (itemClickListener != null) {
			itemClickListener.onItemClick(this, view, position);
		}
	}

	// ---- hat

	public View getHatBackgroundView() {
		return hatBackgroundView;
	}

	public View getHatBodyView() {
		return hatBodyView;
	}

	public void setHatBodyView(View view) {
		// The old body is removed before the new one is added; updateHatRoom then asks for a
		// layout so the hat height is measured again.
		removeOther(hatBodyView);
		hatBodyView = view;
		if (view != null) {
			addOther(view);
		}
		updateHatRoom();
	}

	public View getHatTipView() {
		return hatTipView;
	}

	/** Inflates the tip shown in the hat from a layout. */
	public void setHatTipView(int layoutId) {
		setHatTipView(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
	}

	public void setHatTipView(View view) {
		removeOther(hatTipView);
		hatTipView = view;
		if (view != null) {
			addOther(view);
		}
		updateHatRoom();
	}

	public void setHatTipMargin(int left, int top, int right, int bottom) {
		hatTipMargin.set(left, top, right, bottom);
		updateHatRoom();
	}

	public void setHatTipDockable(boolean dockable) {
		// Read when a drag that reached DOCKING is released.
		hatTipDockable = dockable;
	}

	public void setOnHatTipStateChange(OnHatTipStateChangeListener listener) {
		hatTipStateListener = listener;
	}

	/** Closes a docked hat. */
	public void undockHatTip() {
		// Does nothing if already undocked. Otherwise the state changes first, so the listener
		// sees it. Then the content top returns to 0, and a viewport still pulled above 0 scrolls
		// back to the top over 300 ms.
		if (hatTipState == HatTipState.UNDOCKING) {
			return;
		}
		setHatTipState(HatTipState.UNDOCKING);
		final Rect content = getContentBounds();
		setContentBounds(content.left, 0, content.right, content.bottom);
		if (getViewportBounds().top < 0) {
			scrollSmoothlyTo(getViewportBounds().left, 0, 300, null, null);
		}
	}

	private void setHatTipState(HatTipState state) {
		if (hatTipState == state) {
			return;
		}
		final HatTipState oldState = hatTipState;
		hatTipState = state;
		if (hatTipStateListener != null) {
			hatTipStateListener.onHatTipStateChanged(oldState, state);
		}
	}

	private int getHatTipHeight() {
		// The tip height counts the bottom margin but not the top margin. A 48 px tip with margins
		// of 8 top and 12 bottom needs a pull of 60 px to dock.
		return hatTipView == null || hatTipView.getVisibility() == GONE ? 0 : hatTipView.getMeasuredHeight() + hatTipMargin.bottom;
	}

	/** The hat is as high as its body and tip; the grid may be pulled that far. */
	private int getHatHeight() {
		// With a 200 px body and the tip above, the hat is 200 + 8 + 48 + 12 = 268 px high.
		int height = 0;
		if (hatBodyView != null && hatBodyView.getVisibility() != GONE) {
			height += hatBodyView.getMeasuredHeight();
		}
		if (hatTipView != null && hatTipView.getVisibility() != GONE) {
			height += hatTipMargin.top + hatTipView.getMeasuredHeight() + hatTipMargin.bottom;
		}
		return height;
	}

	private void updateHatRoom() {
		setVerticalOverScrollMode(ScrollbarMode.ALWAYS);
		requestLayout();
	}

	public int getHatVisibleHeight() {
		return Math.max(0, -getViewportBounds().top);
	}

	public int getHatBodyVisibleHeight() {
		// The body shows only once the pull passes the rest of the hat. With a hat of 268 and a
		// body of 200, a pull of 100 shows 100 - 68 = 32 px of body, and a pull of 50 shows none.
		return Math.max(0, getHatVisibleHeight() - (getHatHeight() - (hatBodyView == null ? 0 : hatBodyView.getMeasuredHeight())));
	}

	protected void onHatMoved(PointF center) {
	}

	protected void onHatLayoutChanged(ScrollState state, RectF position) {
	}

	@Override
	protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
		super.onScrollStateChanged(oldState, newState);
		// When a drag ends in DOCKING, a dockable tip raises the content top to minus the tip
		// height, so the scroll settles with the tip open; otherwise the state falls back to
		// UNDOCKING.
		if (oldState == ScrollState.DRAG && hatTipState == HatTipState.DOCKING) {
			if (hatTipDockable) {
				// Released past the tip: the hat stays open down to the tip.
				final Rect content = getContentBounds();
				setContentBounds(content.left, -getHatTipHeight(), content.right, content.bottom);
			} else {
				setHatTipState(HatTipState.UNDOCKING);
			}
		}
		// DOCKED is reached only once scrolling is idle and the top is still raised; a
		// non-dockable drag has already left DOCKING by then.
		if (newState == ScrollState.IDLE && hatTipState == HatTipState.DOCKING && getContentBounds().top < 0) {
			setHatTipState(HatTipState.DOCKED);
		}
	}

	@Override
	protected void onViewportChanged() {
		super.onViewportChanged();
		final Rect viewport = getViewportBounds();
		final int pulled = -viewport.top;
		// While dragging and not docked, pulling at least the tip height enters DOCKING and
		// pulling back below it leaves DOCKING. A tip height of 0 never docks.
		if (getScrollState() == ScrollState.DRAG && hatTipView != null && hatTipState != HatTipState.DOCKED) {
			if (pulled >= getHatTipHeight() && getHatTipHeight() > 0) {
				setHatTipState(HatTipState.DOCKING);
			} else if (hatTipState == HatTipState.DOCKING) {
				setHatTipState(HatTipState.UNDOCKING);
			}
		}
		layoutHat(viewport);
		if (brimView != null) {
			// The brim is laid out at 0, so translating it by viewport.top minus its top keeps it
			// at the top edge of the viewport.
			brimView.setTranslationY(viewport.top - brimView.getTop());
		}
		if (pulled > 0) {
			// The point given is the centre of the pulled strip: the viewport's middle across, and
			// half the pull above 0.
			onHatMoved(new PointF(viewport.centerX(), -pulled / 2f));
		}
		// The rectangle spans from the viewport top, when it is above 0, down to 0, and has no
		// height when nothing is pulled.
		onHatLayoutChanged(getScrollState(), new RectF(viewport.left, Math.min(0, viewport.top), viewport.right, 0));
	}

	/**
	 * The background covers the strip from -visible to 0. The tip ends at minus its bottom margin,
	 * and the body ends above the tip's top margin. With a 48 px tip and margins of 8 and 12, the
	 * tip spans -60 to -12 and the body's bottom is at -68.
	 */
	private void layoutHat(Rect viewport) {
		final int width = getWidth();
		final int visible = Math.max(0, -viewport.top);
		hatBackgroundView.layout(0, -visible, width, 0);
		int bottom = 0;
		if (hatTipView != null && hatTipView.getVisibility() != GONE) {
			bottom -= hatTipMargin.bottom;
			hatTipView.layout(hatTipMargin.left, bottom - hatTipView.getMeasuredHeight(), width - hatTipMargin.right, bottom);
			bottom -= hatTipView.getMeasuredHeight() + hatTipMargin.top;
		}
		if (hatBodyView != null) {
			hatBodyView.layout(0, bottom - hatBodyView.getMeasuredHeight(), width, bottom);
		}
	}

	// ---- title, brim, padding

	public View getTitleView() {
		return titleView;
	}

	public void setTitleView(View view) {
		removeOther(titleView);
		titleView = view;
		if (view != null) {
			addOther(view);
		}
		requestLayout();
	}

	public View getBrimView() {
		return brimView;
	}

	/** A view that stays at the top of the grid; the rows start below it. */
	public void setBrimView(View view) {
		removeOther(brimView);
		brimView = view;
		if (view != null) {
			addOther(view);
			view.setTranslationZ(2f);
		}
		requestLayout();
	}

	public void setClipGridToBrim(boolean clip) {
		clipGridToBrim = clip;
		invalidate();
	}

	public int getHeaderSink() {
		return headerSink;
	}

	public void setHeaderSink(int sink) {
		headerSink = sink;
		requestLayout();
	}

	public int getFooterRise() {
		return footerRise;
	}

	public void setFooterRise(int rise) {
		footerRise = rise;
		requestLayout();
	}

	public void setFastToTopEnabled(boolean enabled) {
		fastToTopEnabled = enabled;
	}

	@Override
	protected int getContentTop() {
		// headerSink plus the brim and title heights; this is valid only after onMeasure has
		// measured those views.
		int top = headerSink;
		if (brimView != null && brimView.getVisibility() != GONE) {
			top += brimView.getMeasuredHeight();
		}
		if (titleView != null && titleView.getVisibility() != GONE) {
			top += titleView.getMeasuredHeight();
		}
		return top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The views above the rows are measured first: their heights place the rows.
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (View view : new View[] { brimView, titleView, hatBodyView, hatTipView, expandHeader, expandFooter }) {
			if (view != null) {
				view.measure(childWidthSpec, childHeightSpec);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The allowed overscroll is raised to at least the hat height, so a pull can reveal the
		// whole hat.
		if (hatTipView != null || hatBodyView != null) {
			setMaxOverScrollHeight(Math.max(getMaxOverScrollHeight(), getHatHeight()));
		}
		if (expandContent != null) {
			// The content gets exactly the panel height; the mask is as tall as the content or the
			// view, whichever is greater, so it covers the whole grid.
			expandContent.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(expandHeight, MeasureSpec.EXACTLY));
			expandMask.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(Math.max(getContentHeight(), getMeasuredHeight()), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void measureOthers(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureOthers(widthMeasureSpec, heightMeasureSpec);
		// The hat background may be at most as tall as the allowed overscroll.
		hatBackgroundView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getMaxOverScrollHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void layoutOthers(boolean changed, int width, int height) {
		super.layoutOthers(changed, width, height);
		// The brim goes at 0, the title below the brim and the header sink, and the first row
		// below them, the same order getContentTop adds them.
		int top = 0;
		if (brimView != null) {
			brimView.layout(0, 0, width, brimView.getMeasuredHeight());
			top += brimView.getMeasuredHeight();
		}
		top += headerSink;
		if (titleView != null) {
			titleView.layout(0, top, width, top + titleView.getMeasuredHeight());
		}
		layoutHat(getViewportBounds());
		if (expandContent != null) {
			// The header, content and footer stack down from the bottom of the row's last cell,
			// into the space getSpaceAfterCell reserved there. The mask covers the grid from 0
			// beneath them, because the panel views sit at a translationZ of 2 and the mask at 1.
			final Rect after = getItemBounds(expandAfterCell);
			int y = after.bottom;
			if (expandHeader != null) {
				expandHeader.layout(0, y, width, y + expandHeader.getMeasuredHeight());
				y += expandHeader.getMeasuredHeight();
			}
			expandContent.layout(0, y, width, y + expandHeight);
			y += expandHeight;
			if (expandFooter != null) {
				expandFooter.layout(0, y, width, y + expandFooter.getMeasuredHeight());
			}
			expandMask.layout(0, 0, width, expandMask.getMeasuredHeight());
		}
	}

	@Override
	protected int getSpaceAfterCell(int cellIndex) {
		// Space is reserved only after the panel's row: the panel height plus the header and
		// footer heights, which onMeasure measured before the rows.
		if (expandContent == null || cellIndex != expandAfterCell) {
			return 0;
		}
		return expandHeight + (expandHeader == null ? 0 : expandHeader.getMeasuredHeight()) + (expandFooter == null ? 0 : expandFooter.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// With clipping on, everything the base class draws is clipped to the viewport below the
		// brim's height.
		if (clipGridToBrim && brimView != null) {
			canvas.save();
			final Rect viewport = getViewportBounds();
			canvas.clipRect(viewport.left, viewport.top + brimView.getHeight(), viewport.right, viewport.bottom);
			super.dispatchDraw(canvas);
			canvas.restore();
			return;
		}
		super.dispatchDraw(canvas);
	}

	// ---- expanded panel

	/**
	 * Opens a panel below the row of an item: the header, the content at the given height and the
	 * footer; the mask covers the rest of the grid, and tapping it closes the panel, after which
	 * onCollapse runs.
	 */
	public void showExpandView(int position, View content, int height, View header, View mask, View footer, Runnable onCollapse) {
		// Any open panel is closed first, which runs its onCollapse; a position with no cell opens
		// nothing.
		hideExpandView();
		final int cell = cellOfItem(position);
		if (cell < 0) {
			return;
		}
		final int columns = getNumColumns();
		int groupStart = 0;
		int groupEnd = getItemCount() - 1;
		for (int group = 0; group < getGroupCountOf(); group++) {
			final int size = getGroupSizeOf(group);
			if (position < groupStart + size) {
				groupEnd = groupStart + size - 1;
				break;
			}
			groupStart += size;
		}
		// The row ends at the last column, or earlier at the group's end. With a group starting at
		// 5, 3 columns and position 9, the offset is 4 and the row covers 8 to 10; if the group
		// ends at 9, rowEnd is 9. If the group search finds nothing, groupEnd stays the last item.
		final int rowEnd = Math.min(groupEnd, position - (position - groupStart) % columns + columns - 1);
		expandAfterCell = cellOfItem(rowEnd);
		expandContent = content;
		expandHeader = header;
		expandFooter = footer;
		expandHeight = height;
		expandCollapse = onCollapse;
		// When no mask is given, a plain view is used, so a tap outside the panel still closes it.
		expandMask = mask != null ? mask : new View(getContext());
		expandMask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExpandView();
			}
		});
		addOther(expandMask);
		for (View view : new View[] { header, content, footer }) {
			if (view != null) {
				addOther(view);
				view.setTranslationZ(2f);
			}
		}
		// Scrolling stays off while the panel is open and comes back on in hideExpandView.
		setScrollEnabledForExpand(false);
		requestLayout();
		// Posted so that the row's bounds come from the new layout. The grid scrolls to the row's
		// top, clamped between 0 and the content height minus the view height, unless the panel
		// has closed by then.
		post(new Runnable() {
			@Override
			public void run() {
				if (expandContent != null) {
					final Rect after = getItemBounds(expandAfterCell);
					scrollSmoothlyTo(0, Math.max(0, Math.min(after.top, getContentHeight() - getHeight())), 300, null, null);
				}
			}
		});
	}

	public void hideExpandView() {
		// Does nothing when no panel is open. The callback is saved and the fields are cleared
		// before it runs, so a callback that opens a new panel keeps it open.
		if (expandContent == null) {
			return;
		}
		for (View view : new View[] { expandMask, expandHeader, expandContent, expandFooter }) {
			removeOther(view);
		}
		final Runnable onCollapse = expandCollapse;
		expandContent = null;
		expandHeader = null;
		expandFooter = null;
		expandMask = null;
		expandCollapse = null;
		expandAfterCell = -1;
		setScrollEnabledForExpand(true);
		requestLayout();
		if (onCollapse != null) {
			onCollapse.run();
		}
	}

	private void setScrollEnabledForExpand(boolean enabled) {
		getScrollDetector().setScrollEnabled(enabled);
	}

	// ---- plain values

	public int getGridScrollX() {
		return getScrollX();
	}

	public int getGridScrollY() {
		return getScrollY();
	}

	/**
	 * Horizontal thumb margins come from the scroller's thumb insets, vertical ones from its pads.
	 */
	public int getHorizontalThumbMarginLeft() {
		return getScroller().getThumbInsetLeft();
	}

	public int getHorizontalThumbMarginTop() {
		return getScroller().getThumbInsetTop();
	}

	public int getHorizontalThumbMarginRight() {
		return getScroller().getThumbInsetRight();
	}

	public int getHorizontalThumbMarginBottom() {
		return getScroller().getThumbInsetBottom();
	}

	public int getVerticalThumbMarginLeft() {
		return getScroller().getPadLeft();
	}

	public int getVerticalThumbMarginTop() {
		return getScroller().getPadTop();
	}

	public int getVerticalThumbMarginRight() {
		return getScroller().getPadRight();
	}

	public int getVerticalThumbMarginBottom() {
		return getScroller().getPadBottom();
	}
}
