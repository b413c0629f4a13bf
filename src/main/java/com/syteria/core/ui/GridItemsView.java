/*
 * Turns the adapter's items into a flat list of cells in display order: for each group, an
 * optional header, an optional title, its items and an optional footer, then an empty cell when
 * there are no items. It maps item positions to cell indices and back. The public item methods
 * take adapter positions, while the base class works with cell indices. measureContent both
 * measures and places every cell, row by row, and dispatchDraw paints backgrounds and dividers
 * under them. The cell list is built lazily and rebuilt after the adapter changes. Subclasses
 * supply the groups, the extra views, the space above the rows and the space after a cell.
 */
package com.syteria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Items in rows of numColumns, optionally in groups that each have a header, a title and a
 * footer row, with an empty view when there are no items. Every cell view is a frame child of this
 * view holding the adapter's view; items are scrolled vertically.
 */
public class GridItemsView extends ItemsView {
	/**
	 * A cell's kind is also stored on its CellFrame, so a recycled frame hands its view back only
	 * to a cell of the same kind.
	 */
	protected static final int KIND_ITEM = 0;
	protected static final int KIND_HEADER = 1;
	protected static final int KIND_TITLE = 2;
	protected static final int KIND_FOOTER = 3;
	protected static final int KIND_EMPTY = 4;

	/** The frame that holds the view of one cell. */
	public static class CellFrame extends FrameLayout {
		private int kind;

		public CellFrame(Context context) {
			super(context);
		}

		public View getContentView() {
			return getChildCount() > 0 ? getChildAt(0) : null;
		}
	}

	private static final class CellInfo {
		/**
		 * position is the item's adapter position counted across all groups in order; it is -1 for
		 * header, title, footer and empty cells.
		 */
		final int kind;
		final int group;
		final int position;

		CellInfo(int kind, int group, int position) {
			this.kind = kind;
			this.group = group;
			this.position = position;
		}
	}

	/**
	 * cellInfos holds every cell in display order. itemCells is indexed by item position and holds
	 * that item's cell index. Both are trusted only while cellInfosValid is true.
	 */
	private final ArrayList<CellInfo> cellInfos = new ArrayList<CellInfo>();
	private final ArrayList<Integer> itemCells = new ArrayList<Integer>();
	private boolean cellInfosValid = false;
	private int numColumns = 1;
	private int rowSpacing = 0;
	private int columnSpacing = 0;
	private int rowCount = 0;
	private int stretchMode = 0;
	private final Rect gridPadding = new Rect();
	private Drawable rowDivider = null;
	private Drawable columnDivider = null;
	private Drawable rowBackground = null;
	private Drawable itemsBackground = null;

	public GridItemsView(Context context) {
		this(context, null);
	}

	public GridItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalOverScrollMode(ScrollbarMode.ALWAYS);
		setHorizontalOverScrollMode(ScrollbarMode.NEVER);
	}

	// ---- groups: one group of all items unless a subclass says otherwise

	protected int getGroupCountOf() {
		return 1;
	}

	protected int getGroupSizeOf(int group) {
		final BaseGridAdapter adapter = getItemsAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** The view of a header, title, footer or empty cell; null when there is none. */
	protected View getExtraView(int kind, int group, View convertView, ViewGroup parent) {
		return null;
	}

	/** Space above the first row (a title or brim above it). */
	protected int getContentTop() {
		return 0;
	}

	/** Space inserted after a cell (an expanded panel). */
	protected int getSpaceAfterCell(int cellIndex) {
		return 0;
	}

	// ---- cells

	@Override
	protected void onAdapterChanged() {
		// The list is marked stale before the base class reacts, so the next getCellCount rebuilds
		// it.
		cellInfosValid = false;
		super.onAdapterChanged();
	}

	/**
	 * Extra views are requested with a null convert view only to learn whether a cell exists. For
	 * two groups of 2 and 3 items, each with a title, the cells are T0, I0, I1, T1, I2, I3, I4 and
	 * itemCells is [1, 2, 4, 5, 6]. Without an adapter both lists stay empty but are marked valid.
	 */
	private void buildCells() {
		cellInfos.clear();
		itemCells.clear();
		final BaseGridAdapter adapter = getItemsAdapter();
		if (adapter == null) {
			cellInfosValid = true;
			return;
		}
		final int groups = getGroupCountOf();
		int position = 0;
		for (int g = 0; g < groups; g++) {
			if (getExtraView(KIND_HEADER, g, null, this) != null) {
				cellInfos.add(new CellInfo(KIND_HEADER, g, -1));
			}
			if (getExtraView(KIND_TITLE, g, null, this) != null) {
				cellInfos.add(new CellInfo(KIND_TITLE, g, -1));
			}
			final int size = getGroupSizeOf(g);
			for (int i = 0; i < size; i++) {
				itemCells.add(cellInfos.size());
				cellInfos.add(new CellInfo(KIND_ITEM, g, position++));
			}
			if (getExtraView(KIND_FOOTER, g, null, this) != null) {
				cellInfos.add(new CellInfo(KIND_FOOTER, g, -1));
			}
		}
		// The empty cell is added only when no group has an item and the view for it exists; it is
		// filed under group 0.
		if (position == 0 && getExtraView(KIND_EMPTY, 0, null, this) != null) {
			cellInfos.add(new CellInfo(KIND_EMPTY, 0, -1));
		}
		cellInfosValid = true;
	}

	@Override
	protected int getCellCount() {
		if (!cellInfosValid) {
			buildCells();
		}
		return cellInfos.size();
	}

	@Override
	protected int getItemKind(int index) {
		// An index beyond the list reports KIND_ITEM rather than failing; this method does not
		// rebuild a stale list.
		return index < cellInfos.size() ? cellInfos.get(index).kind : KIND_ITEM;
	}

	@Override
	protected View obtainItemView(int index, View convertView, ViewGroup parent) {
		final CellInfo info = cellInfos.get(index);
		// Only a CellFrame is reused as a convert view; anything else is replaced by a new frame.
		final CellFrame frame = convertView instanceof CellFrame ? (CellFrame) convertView : new CellFrame(getContext());
		// A frame kept through a change of the items may hold a view of another kind (a row where
		// the footer now is): its view is not handed on.
		final View old = frame.kind == info.kind ? frame.getContentView() : null;
		frame.kind = info.kind;
		final View view;
		if (info.kind == KIND_ITEM) {
			view = getItemsAdapter().getItemView(info.position, old, frame);
		} else {
			view = getExtraView(info.kind, info.group, old, frame);
		}
		// If the adapter returned the view the frame already holds, the frame is left as it is.
		// Otherwise the old view is removed, and the new one is detached from any other parent and
		// added.
		if (view != old) {
			frame.removeAllViews();
			if (view != null) {
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				// The adapter's frame params are kept (a gravity centres a narrow item in its
				// cell); any other view fills the cell's width.
				ViewGroup.LayoutParams params = view.getLayoutParams();
				frame.addView(view, params instanceof FrameLayout.LayoutParams ? params
						: new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, params != null ? params.height : LayoutParams.WRAP_CONTENT));
			}
		}
		return frame;
	}

	/** The cell index of an item position, or -1. */
	protected final int cellOfItem(int position) {
		// getCellCount is called only so that a stale itemCells list is rebuilt before it is read.
		getCellCount();
		return position >= 0 && position < itemCells.size() ? itemCells.get(position) : -1;
	}

	/** The item position of a cell, or -1 for other cells. */
	protected final int itemOfCell(int cellIndex) {
		// Reads the current list without rebuilding it.
		return cellIndex >= 0 && cellIndex < cellInfos.size() ? cellInfos.get(cellIndex).position : -1;
	}

	@Override
	protected int measureContent(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getCellCount();
		final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
		final int viewHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(heightMeasureSpec);
		final int inner = Math.max(0, width - gridPadding.left - gridPadding.right);
		final int columns = Math.max(1, numColumns);
		final int columnWidth = Math.max(0, (inner - (columns - 1) * columnSpacing) / columns);
		int y = getContentTop() + gridPadding.top;
		rowCount = 0;
		int i = 0;
		while (i < count) {
			final CellInfo info = cellInfos.get(i);
			if (info.kind == KIND_ITEM) {
				// One row: the items of the same group, up to numColumns.
				int end = i;
				// A row ends after numColumns cells, at a cell that is not an item, or where the
				// group changes, so the last row of a group may be short.
				while (end < count && end - i < columns && cellInfos.get(end).kind == KIND_ITEM && cellInfos.get(end).group == info.group) {
					end++;
				}
				// The row takes the height of its tallest cell, and every cell in it is then given
				// exactly that height.
				int rowHeight = 0;
				final int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
				for (int c = i; c < end; c++) {
					final View view = ensureItemView(c);
					view.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
				}
				for (int c = i; c < end; c++) {
					final int left = gridPadding.left + (c - i) * (columnWidth + columnSpacing);
					setItemBounds(c, left, y, left + columnWidth, y + rowHeight);
					setItemWidthSpec(c, childWidthSpec);
					setItemHeightSpec(c, MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
				}
				rowCount++;
				// Space after a row is asked for with the row's last cell, the cell an expanded
				// panel is tied to.
				y += rowHeight + getSpaceAfterCell(end - 1);
				i = end;
				// Row spacing goes only between two rows of the same group, not before a footer or
				// the next group.
				if (i < count && cellInfos.get(i).kind == KIND_ITEM && cellInfos.get(i).group == info.group) {
					y += rowSpacing;
				}
			} else {
				// Header, title, footer and empty cells span the full inner width as a single row.
				final View view = ensureItemView(i);
				final int childWidthSpec = MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY);
				// When the view's height is known, the empty cell fills what is left below it: a
				// height of 800 with y at 100 and a bottom padding of 20 gives exactly 680.
				final int childHeightSpec = info.kind == KIND_EMPTY && viewHeight > 0
						? MeasureSpec.makeMeasureSpec(Math.max(0, viewHeight - y - gridPadding.bottom), MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(childWidthSpec, childHeightSpec);
				final int height = view.getMeasuredHeight();
				setItemBounds(i, gridPadding.left, y, gridPadding.left + inner, y + height);
				setItemWidthSpec(i, childWidthSpec);
				setItemHeightSpec(i, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				y += height + getSpaceAfterCell(i);
				i++;
			}
		}
		// The content is as tall as the last cell's bottom plus its trailing space and the bottom
		// padding; the method itself always returns 0.
		setContentBounds(0, 0, width, y + gridPadding.bottom);
		return 0;
	}

	@Override
	protected void layoutChildren(int heightMeasureSpec, int margin) {
		// The cells were placed while they were measured.
	}

	@Override
	protected Rect getPreloadBounds() {
		// The preload area is the whole content, not only the viewport.
		return getContentBounds();
	}

	@Override
	protected int hitTest(Point point) {
		// A linear scan where the first cell that contains the point wins; -1 when none does.
		for (int i = 0; i < getCellCount(); i++) {
			if (itemContains(i, point)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected int[] visibleIndices(Rect viewport) {
		int first = -1;
		int last = -1;
		// Returns only the first and last intersecting cells as a pair, not every index between
		// them, or an empty array when no cell intersects.
		for (int i = 0; i < getCellCount(); i++) {
			if (itemIntersects(i, viewport)) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		return first < 0 ? new int[0] : new int[] { first, last };
	}

	// ---- items by adapter position

	@Override
	public int getItemCount() {
		final BaseGridAdapter adapter = getItemsAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	public Object getItem(int position) {
		final BaseGridAdapter adapter = getItemsAdapter();
		return adapter == null || position < 0 || position >= adapter.getItemCount() ? null : adapter.getItem(position);
	}

	/** The adapter's view of an item while it has one. */
	@Override
	public View getItemView(int position) {
		// The position becomes a cell index, and the adapter's view is taken from inside that
		// cell's frame.
		final View frame = super.getItemView(cellOfItem(position));
		return frame instanceof CellFrame ? ((CellFrame) frame).getContentView() : frame;
	}

	public View getItemViewAt(int position) {
		return getItemView(position);
	}

	@Override
	public int itemIndexAt(int x, int y) {
		// The base class finds a cell index, which becomes an item position; header, title, footer
		// and empty cells give -1.
		return itemOfCell(super.itemIndexAt(x, y));
	}

	@Override
	public void scrollToItem(int position) {
		super.scrollToItem(cellOfItem(position));
	}

	@Override
	public int[] getVisibleItemIndices() {
		final ArrayList<Integer> positions = new ArrayList<Integer>();
		final Rect viewport = getViewportBounds();
		// The base class reports cell indices; cells that are not items, or that fall outside the
		// viewport, are dropped. Positions grow with cell order, so the result is ascending.
		for (int c : super.getVisibleItemIndices()) {
			final int position = itemOfCell(c);
			if (position >= 0 && itemIntersects(c, viewport)) {
				positions.add(position);
			}
		}
		final int[] result = new int[positions.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = positions.get(i);
		}
		return result;
	}

	@Override
	public int getFirstVisibleItemIndex() {
		final int[] positions = getVisibleItemIndices();
		return positions.length == 0 ? -1 : positions[0];
	}

	@Override
	public int getLastVisibleItemIndex() {
		final int[] positions = getVisibleItemIndices();
		return positions.length == 0 ? -1 : positions[positions.length - 1];
	}

	@Override
	public int getVisibleItemCount() {
		return getVisibleItemIndices().length;
	}

	@Override
	protected void onItemTap(PointF location, boolean longPress) {
		// The base lookup returns a cell, so taps on headers, titles, footers or the empty cell
		// are not passed on.
		final int cell = super.itemIndexAt((int) location.x, (int) location.y);
		final int position = itemOfCell(cell);
		if (position >= 0) {
			onItemTapped(getItemView(position), position, longPress);
		}
	}

	/** An item was tapped or long-pressed. */
	protected void onItemTapped(View view, int position, boolean longPress) {
	}

	// ---- grid settings

	public int getNumColumns() {
		return numColumns;
	}

	public int getColumnCount() {
		return numColumns;
	}

	public void setNumColumns(int columns) {
		// The column count is never below 1.
		numColumns = Math.max(1, columns);
		requestLayout();
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getRowSpacing() {
		return rowSpacing;
	}

	public void setRowSpacing(int spacing) {
		rowSpacing = spacing;
		requestLayout();
	}

	public int getColumnSpacing() {
		return columnSpacing;
	}

	public void setColumnSpacing(int spacing) {
		columnSpacing = spacing;
		requestLayout();
	}

	public int getStretchMode() {
		return stretchMode;
	}

	public void setStretchMode(int mode) {
		stretchMode = mode;
	}

	public void setGridPadding(int left, int top, int right, int bottom) {
		gridPadding.set(left, top, right, bottom);
		requestLayout();
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		setGridPadding(left, top, right, bottom);
	}

	public Drawable getRowDivider() {
		return rowDivider;
	}

	public void setRowDivider(Drawable divider) {
		rowDivider = divider;
		invalidate();
	}

	public void setRowDivider(int resId) {
		setRowDivider(getResources().getDrawable(resId));
	}

	public Drawable getColumnDivider() {
		return columnDivider;
	}

	public void setColumnDivider(Drawable divider) {
		columnDivider = divider;
		invalidate();
	}

	public Drawable getRowBackground() {
		return rowBackground;
	}

	public void setRowBackground(Drawable background) {
		rowBackground = background;
		invalidate();
	}

	public Drawable getItemsBackground() {
		return itemsBackground;
	}

	public void setItemsBackground(Drawable background) {
		itemsBackground = background;
		invalidate();
	}

	public void setItemsBackground(int resId) {
		setItemsBackground(getResources().getDrawable(resId));
	}

	/** Draws the items background, the row backgrounds and the dividers under the cells. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The items background covers the whole content. Then items are walked in position order,
		// with the column count restarting at each new group, so rowStart marks the first cell of
		// each row just as measureContent split them. All cells in a row share a top and a height,
		// so the first cell gives the row's bounds.
		if (itemsBackground != null || rowBackground != null || rowDivider != null || columnDivider != null) {
			final Rect content = getContentBounds();
			if (itemsBackground != null) {
				itemsBackground.setBounds(content);
				itemsBackground.draw(canvas);
			}
			int column = 0;
			for (int position = 0; position < itemCells.size(); position++) {
				final Rect b = getItemBounds(itemCells.get(position));
				if (position > 0 && cellInfos.get(itemCells.get(position)).group != cellInfos.get(itemCells.get(position - 1)).group) {
					column = 0;
				}
				final boolean rowStart = column++ % Math.max(1, numColumns) == 0;
				if (rowStart && rowBackground != null) {
					rowBackground.setBounds(gridPadding.left, b.top, content.right - gridPadding.right, b.bottom);
					rowBackground.draw(canvas);
				}
				if (rowStart && rowDivider != null) {
					// The row divider is at least 1 px high and sits just below the row.
					final int h = Math.max(1, rowDivider.getIntrinsicHeight());
					rowDivider.setBounds(gridPadding.left, b.bottom, content.right - gridPadding.right, b.bottom + h);
					rowDivider.draw(canvas);
				}
				if (!rowStart && columnDivider != null) {
					final int w = Math.max(1, columnDivider.getIntrinsicWidth());
					// The divider is centred in the gap before each cell that does not start a
					// row. With a spacing of 10 and a width of 2, it spans from b.left - 6 to
					// b.left - 4, whose middle is the middle of the gap.
					columnDivider.setBounds(b.left - (columnSpacing + w) / 2, b.top, b.left - (columnSpacing + w) / 2 + w, b.bottom);
					columnDivider.draw(canvas);
				}
			}
		}
		// Everything above is drawn before the children, so it appears under the cells.
		super.dispatchDraw(canvas);
	}
}
