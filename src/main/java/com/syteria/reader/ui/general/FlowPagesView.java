/*
 * A horizontally paging view that keeps three page slots in a ring (previous, current, next) on a
 * content strip that is practically unbounded. FlowAdapter builds each slot's page from the
 * current anchor shifted by -1, 0 or +1. FlowCellsView places the slots pageStep apart around
 * currentOffset and scrolls through a custom scroller that snaps to page edges. After each scroll,
 * refreshFlow checks whether the viewport has reached a neighbouring page. If it has, it moves
 * currentIndex and currentOffset one step and reloads only the slot that now lies on the far side.
 * Right-to-left layout flips every sign, and flipEffect changes how cells are offset, faded and
 * snapped.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syteria.core.ui.ItemsView;
import com.syteria.core.ui.LinearScrollView2.ScrollState;

public class FlowPagesView extends PagesView {
	
	/********************************************************************************
	* 基础接口实现
	*********************************************************************************/
	
	@Override
	protected PageCellAdapter buildAdapter() {
		// Delegates to the overridable factory, so a subclass can return its own FlowAdapter
		// subtype.
		return this.createAdapter();
	}
	
	@Override
	protected PageCellsView buildCellsView() {
		return this.createCellsView();
	}
	
	public FlowPagesView(Context context) {
		this(context, null);
	}
	
    public FlowPagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void refreshFlow(boolean viewportChanged) {
		// The base refresh runs first, so the viewport bounds read below are current.
		super.refreshFlow(viewportChanged);
		
		// The ring needs all three slots filled before the current page can be rotated (the cells
		// view keeps only the cells in the viewport as children, so a page step leaves two).
		if (this.getItemCount() < this.pageSlots.length || this.pageSlots[0] == null || this.pageSlots[1] == null || this.pageSlots[2] == null || this.getCurrentPage() == null) return;
		
		// Cell offsets and alpha for the flip effect are applied before deciding on a flip, using
		// the old ring position.
		this.layoutCells();
		
		// Example, left-to-right with currentOffset 0, pageStep 1104 and a left shadow of 12: the
		// previous page's left edge is -1092, so the flip happens once the viewport's left is at
		// or below -1092.
		if (this.canFlipPrevious()) {
			final FlowPage page = this.pageSlots[this.wrapIndex(-1)];
			assert(page != null);
			
			// The anchor is set before the reload below, because FlowAdapter.getView derives every
			// slot's locator from it.
			this.setCurrentPageAnchor(page.getLocator());
			this.setCurrentPage(page);
			this.currentOffset = this.getPageOffset(-1);
			// Moving currentIndex back one makes wrapIndex(-1) land on the slot that held the old
			// next page, which is the one reloaded below as the new previous page.
			this.currentIndex = this.wrapIndex(-1);
			// Re-lays out the cells around the new currentOffset, so the two kept slots stay where
			// they were on screen.
			this.getCellsView().relayoutItems();
			
			// Only one slot is reloaded; the other two keep their pages.
			this.getProxyAdapter().reloadItems(this.wrapIndex(-1), 1);
		} else if (this.canFlipNext()) {
			final FlowPage page = this.pageSlots[this.wrapIndex(1)];
			assert(page != null);
			
			this.setCurrentPageAnchor(page.getLocator());
			this.setCurrentPage(page);
			this.currentOffset = this.getPageOffset(1);
			// Mirror of the previous case: the old previous slot becomes wrapIndex(1) and is
			// reloaded as the new next page.
			this.currentIndex = this.wrapIndex(1);
			this.getCellsView().relayoutItems();
			
			this.getProxyAdapter().reloadItems(this.wrapIndex(1), 1);
		}
	}

	@Override
	protected void resetAnchor(PageLocator anchor) {
		this.setCurrentPageAnchor(anchor);
		// Drops every slot's page, so getView rebuilds all three from the new anchor.
		this.getProxyAdapter().getSourceAdapter().invalidateItems();
		this.getCellsView().resetCells();
		// Puts the viewport on the current slot's cell; the slot index depends on currentIndex,
		// which a reset does not change.
		this.getCellsView().scrollToItem(this.wrapIndex(0));
		
		if (this.getCurrentPageAnchor() != null) {
			this.setCurrentPage(this.pageSlots[this.wrapIndex(0)]);
		} else {
			// A null anchor leaves getItemCount at 0, so there is no current page.
			this.setCurrentPage(null);
		}
	}
	
	/********************************************************************************
	* 翻页实现
	*********************************************************************************/
	
	@Override
	protected void flipForward(boolean immediate,  Runnable openingUp, Runnable closeDown) {
		FlowPage page = (FlowPage)this.getCurrentPage();
		// Does nothing until the current page reports ready.
		if (page != null && page.isPageReady()) {
			FlowPageAdapter adapter = (FlowPageAdapter)this.getAdapter();
			if (adapter != null && adapter.isLastPage(page)) {
				// On the last page no scroll starts, and closeDown runs at once so the caller's
				// completion work still happens.
				this.onLastPageReached();
				if (closeDown != null) {
					closeDown.run();
				}
			} else {
				// One page step is a positive scroll in left-to-right layout and a negative one in
				// right-to-left; 300 is the duration argument passed to smoothScrollBy.
				if (!this.isRightToLeft()) {
					this.getCellsView().smoothScrollBy(pageStep, 0, 300, openingUp, closeDown);
				} else {
					this.getCellsView().smoothScrollBy(-pageStep, 0, 300, openingUp, closeDown);
				}
			}
		}
	}
	
	@Override
	protected void flipBackward(boolean immediate, Runnable openingUp, Runnable closeDown) {
		FlowPage page = (FlowPage)this.getCurrentPage();
		if (page != null && page.isPageReady()) {
			FlowPageAdapter adapter = (FlowPageAdapter)this.getAdapter();
			// Mirror of flipForward: the first page reports the edge instead of scrolling, and the
			// scroll sign is reversed.
			if (adapter != null && adapter.isFirstPage(page)) {
				this.onFirstPageReached();
				if (closeDown != null) {
					closeDown.run();
				}
			} else {
				if (!this.isRightToLeft()) {
					this.getCellsView().smoothScrollBy(-pageStep, 0, 300, openingUp, closeDown);
				} else {
					this.getCellsView().smoothScrollBy(pageStep, 0, 300, openingUp, closeDown);
				}
			}
		}
	}	


	/********************************************************************************
	* 子类接口
	*********************************************************************************/
	
	public abstract class FlowPage implements PageSlot {
		/**
		 * A no-op, so these pages ignore the bounds they are given.
		 */
		@Override
		public void applyBounds(Rect bounds) {
		}
	}
	
	public abstract static class FlowPageAdapter extends PageAdapter {
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Final and returning null: FlowAdapter takes each page's view from the page object
			// instead of from this method.
			return null;
		}
	}
	
	protected FlowAdapter createAdapter() {
		return new FlowAdapter();
	}
	
	protected FlowCellsView createCellsView() {
		return new FlowCellsView(this.getContext());
	}
	
	/********************************************************************************
	* 回调接口
	*********************************************************************************/

	public final FlipEffect getFlipEffect() {
		// The setting is read on later layout and scroll callbacks; changing it does not relayout
		// by itself.
		return this.flipEffect;
	}

	public final void setFlipEffect(FlipEffect flipEffect) {
		this.flipEffect = flipEffect;
	}
	
	/**
	 * Left empty: page changes are tracked in refreshFlow.
	 */
	@Override
	protected void onPageSelected(boolean userScroll) {
	}
	
	@Override
	protected void onPageScrolled(int position, int positionOffset, float positionOffsetWeight) {
	}
	
	
	/********************************************************************************
	* 内部实现
	********************************************************************************/
	
	private class FlowCellsView extends PageCellsView {

		public FlowCellsView(Context context) {
			super(context);
			// Drawing order must be enabled, or Android ignores getChildDrawingOrder below.
			this.setChildrenDrawingOrderEnabled(true);
		}
		
		@Override
		protected int hitTest(Point point) {
			// Returns the lowest index whose cell contains the point, or -1 if none does.
			final int n = getItemCount();
			for (int i = 0; i < n; i++) {
				if (this.itemContains(i, point)) return i;
			}
			return -1;
		}

		/**
		 * Returns at most two entries: the lowest and the highest intersecting index.
		 */
		@Override
		protected int[] visibleIndices(Rect viewport) {
			final int n = getItemCount();
			int loVisible = -1;
			int hiVisible = -1;
			for (int i = 0; i < n; i++) {
				if (this.itemIntersects(i, viewport)) {
					if (loVisible < 0) loVisible = i;
					else hiVisible = i;
				}
			}
			if (loVisible < 0) {
				return new int[0];
			} else if (hiVisible < 0) {
				return new int[] { loVisible };
			} else {
				return new int[] { loVisible, hiVisible };
			}
		}
		
		@Override
        protected int measureContent(int widthMeasureSpec,
        		int heightMeasureSpec) {
            if (getItemCount() < 1) return -1;
            
			// Example: a width of 1080 with shadows of 12 and 12 gives a pageStep of 1104.
			pageStep = MeasureSpec.getSize(widthMeasureSpec) + getPageLeftShadowWidth() + getPageRightShadowWidth();
			// viewWidth is taken from the height spec and used as every cell's height and the
			// scroll range's bottom.
			viewWidth = MeasureSpec.getSize(heightMeasureSpec);
			// Content extends virtually without limit in both horizontal directions.
			this.setContentBounds(-Integer.MAX_VALUE / 2, 0, Integer.MAX_VALUE / 2, viewWidth);
			
			// -1 is returned only when there is no anchor; 0 otherwise.
			return 0;
		}

		@Override
        protected void layoutChildren(int heightMeasureSpec, int vertMargin) {
            // Both parameters are ignored. With currentOffset 0 and pageStep 1104 (left-to-right),
            // the slots span -1104..0, 0..1104 and 1104..2208.
            for (int i = -1; i < 2; i++) {
            	int index = wrapIndex(i);
            	int offset = getPageOffset(i);
				this.setItemBounds(index, offset, 0, offset + pageStep, viewWidth);
				this.setItemWidthSpec(index, MeasureSpec.makeMeasureSpec(pageStep, MeasureSpec.EXACTLY));
				this.setItemHeightSpec(index, MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY));
            }
        }
		
		@Override
		protected int getChildDrawingOrder(int childCount, int i) {
			// With fewer children than slots, the children are drawn in their own order.
			if (childCount < pageSlots.length) return i;
			// This maps i to wrapIndex(1 - i), so the next slot is drawn first and the previous
			// slot last, on top; with currentIndex 0 the order is 1, 0, 2.
			return wrapIndex(-(i - 1));
		}
		
		@Override
		protected ItemsView.ItemsScroller createScroller() {
			return new ItemsView.ItemsScroller() {
				
				@Override
				protected void adjustBounds(ScrollState state, RectF bounds) {
					FlowPage current = (FlowPage)getCurrentPage();
					if (current == null) return;
					
					// While the current page is not ready, the bounds are pinned to its left edge,
					// which blocks any drag.
					if (!current.isPageReady()) {
						bounds.left = (int)getPageLeftEdge(0);
						return;
					}
					
					// A forward delta means the bounds moved toward the previous page (negative in
					// left-to-right), and a backward delta toward the next.
					final boolean forward = isForwardDelta((int)bounds.left - getPageLeftEdge(0));
					final boolean backward = isBackwardDelta((int)bounds.left - getPageLeftEdge(0));
					
					// On the first page, or with the previous page disabled, a move toward it
					// snaps back to the current edge.
					if (forward) {
						if (getProxyAdapter().getSourceAdapter().isFirstPage(current) || !isPreviousPageEnabled()) {
							bounds.offsetTo(getPageLeftEdge(0), bounds.top);
						}
					} else if (backward) {
						if (getProxyAdapter().getSourceAdapter().isLastPage(current) || !isNextPageEnabled()) {
							bounds.offsetTo(getPageLeftEdge(0), bounds.top);
						}
					}
					
					// The range stays open on both sides, except on the first or last page, where
					// the side past it is clamped to the current page's edge.
					int left = -Integer.MAX_VALUE / 2;
					int right = Integer.MAX_VALUE / 2;
					if (!isRightToLeft()) {
						if (getProxyAdapter().getSourceAdapter().isFirstPage(current)) {
							left = getPageLeftEdge(0);
						}
						if (getProxyAdapter().getSourceAdapter().isLastPage(current)) {
							right = getPageRightEdge(0);
						}
					} else {
						// In right-to-left layout the previous page lies to the right, so the
						// first page clamps the right side.
						if (getProxyAdapter().getSourceAdapter().isFirstPage(current)) {
							right = getPageRightEdge(0);
						}
						if (getProxyAdapter().getSourceAdapter().isLastPage(current)) {
							left = getPageLeftEdge(0);
						}
					}
					
					final int top = 0;
					final int bottom = viewWidth;
					this.setScrollRange(left, top, right, bottom);
				}
				
				@Override
				protected void onScrollEnd(float velocityX, float velocityY) {
					
					// Only effects other than GRADIENT and NONE get the base scroll-end handling
					// and the edge reports.
					if (flipEffect != FlipEffect.GRADIENT && flipEffect != FlipEffect.NONE) {
						super.onScrollEnd(velocityX, velocityY);
						
						// Edge reports are only made when the scroll has settled exactly on the
						// current page's left edge.
						if (Float.compare(this.getScrollFrame().left, getPageLeftEdge(0)) != 0) return;
						if (!getCurrentPage().isPageReady()) return;
						
						// The velocity is negated before the direction test, so a positive
						// velocityX counts as a move toward the previous page in left-to-right
						// layout.
						if (isForwardDelta((int)-velocityX) && getProxyAdapter().getSourceAdapter().isFirstPage(getCurrentPage())) {
							onFirstPageReached();
						} else if (isBackwardDelta((int)-velocityX) && getProxyAdapter().getSourceAdapter().isLastPage(getCurrentPage())) {
							onLastPageReached();
						}
					}
				}

				@Override
				protected void onStateChanged(ScrollState state, float x, float y) {
					if (state == ScrollState.IDLE) {
						// When scrolling goes idle partway through a drag, the fling finishes the
						// flip toward that neighbour instead of snapping back.
						if (isDraggingBackward()) {
							int offset = getPageLeftEdge(1);
							float velocity = getFlingVelocity(0, offset);
							this.startFling(velocity, 0, offset, offset, 0, 0, null, null);
						} else if (isDraggingForward()) {
							int offset = getPageLeftEdge(-1);
							float velocity = getFlingVelocity(0, offset);
							this.startFling(velocity, 0, offset, offset, 0, 0, null, null);
						}
					}
				}

				@Override
				protected void animateTo(float x, float y,
						float velocityX, float velocityY, Runnable openingUp,
						Runnable closeDown) {
					// The cell under the touch point decides whether the target is one page away
					// or two.
					int cell = getCellsView().itemIndexAt((int)x, (int)y);
					int pageLeftEdge = 0;
					// Toward the next page: if the touch is already on the next slot the target is
					// two pages on, otherwise one. Without a clear direction it falls back to the
					// current edge.
					if (isBackwardDelta((int)-velocityX) && !isDraggingForward()) {
						if (cell == wrapIndex(1)) {
							pageLeftEdge = getPageLeftEdge(2);
						} else {
							pageLeftEdge = getPageLeftEdge(1);
						}
					} else if (isForwardDelta((int)-velocityX) && !isDraggingBackward()) {
						if (cell == wrapIndex(-1)) {
							pageLeftEdge = getPageLeftEdge(-2);
						} else {
							pageLeftEdge = getPageLeftEdge(-1);
						}
					} else {
						pageLeftEdge = getPageLeftEdge(0);
					}
					if (flipEffect == FlipEffect.NONE) {
						// With NONE there is no fling; the base scrollTo gets the distance from
						// the current frame to the target edge and animating false.
						super.scrollTo(pageLeftEdge - this.getScrollFrame().left, 0, 0, false, openingUp, closeDown);
					} else {
						// The fling starts and ends at the same target edge, so it settles there.
						super.startFling(getFlingVelocity(-velocityX, pageLeftEdge), velocityY, pageLeftEdge, pageLeftEdge, 0, 0, openingUp, closeDown);
					}
				}

				@Override
				protected void flingTo(float velocityX, float velocityY,
						Runnable openingUp, Runnable closeDown) {
					int pageLeftEdge = 0;
					// Unlike animateTo, velocityX is not negated here, and the flip needs the drag
					// direction to agree with it; otherwise the fling returns to the current edge.
					if (isBackwardDelta((int)velocityX) && isDraggingBackward()) {
						pageLeftEdge = getPageLeftEdge(1);
					} else if (isForwardDelta((int)velocityX) && isDraggingForward()) {
						pageLeftEdge = getPageLeftEdge(-1);
					} else {
						pageLeftEdge = getPageLeftEdge(0);
					}
					
					super.startFling(getFlingVelocity(velocityX, pageLeftEdge), velocityY, pageLeftEdge, pageLeftEdge, 0, 0, openingUp, closeDown);
				}
				
				@Override
				protected void scrollTo(float velocityX, float velocityY,
						int offset, boolean animating, Runnable openingUp,
						Runnable closeDown) {
					// With NONE the offset is forced to 0; other effects pass it through.
					super.scrollTo(velocityX, velocityY, flipEffect == FlipEffect.NONE ? 0 : offset, animating, openingUp, closeDown);
				}
			};
		}
	}
	
	private class FlowAdapter extends PageCellAdapter {
		@Override
		public int getCount() {
			// 3 while an anchor is set, 0 otherwise.
			return FlowPagesView.this.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			assert(getCurrentPageAnchor() != null);
			
			PageLocator anchor;
			// Each slot's locator follows from its position in the ring. With currentIndex 2, slot
			// 1 gets offset(-1), slot 0 gets offset(1) and slot 2 the anchor itself.
			if (position == wrapIndex(-1)) {
				anchor = getCurrentPageAnchor().offset(-1);
			} else if (position == wrapIndex(1)) {
				anchor = getCurrentPageAnchor().offset(1);
			} else {
				anchor = getCurrentPageAnchor();
			}
			
			FlowPage page = (FlowPage)super.createPage(getPageContext(), anchor, convertView, parent);
			
			View view = page.getView();
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			// Records the page so refreshFlow and resetAnchor can find it by slot.
			pageSlots[position] = page;
			bindPage(page);
			
			// Only the slot at currentIndex becomes the current page.
			if (position == wrapIndex(0)) {
				setCurrentPage(page);
			}
			
			return view;
		}
		
		@Override
		public void notifyDataChanged(int changes) {
			this.invalidateItems();
			// All three slots are refreshed, and only when an anchor exists.
			if (this.getCount() > 0) {
				assert(changes == 3);
				getCellsView().refreshItem(0, true);
				getCellsView().refreshItem(1, true);
				getCellsView().refreshItem(2, true);
			}
		}
		
		@Override
		public void onRangeChanged(int posFirst, int rangeMax) {
		}
		
	}
	
	
	// Three recycled page slots used as a ring: previous, current and next page.
	private final FlowPage[] pageSlots = new FlowPage[3];
	/**
	 * The ring slot of the current page, 0 to 2; refreshFlow steps it by one on each flip.
	 */
	private int currentIndex = 0;
	/**
	 * Content x of the current page's cell; each flip moves it by one pageStep.
	 */
	private int currentOffset = 0;
	/**
	 * Cell width including both shadows; it stays 0 until measureContent runs.
	 */
	private int pageStep = 0;
	private int viewWidth = 0;
	/**
	 * TRANSLATE by default.
	 */
	private FlipEffect flipEffect = FlipEffect.TRANSLATE;
	
	private int getItemCount() {
		// The ring is either fully present (3) or empty (0), depending only on the anchor.
		return this.getCurrentPageAnchor() == null ? 0 : 3;
	}
	
	// Maps a page offset relative to the current page onto a slot index of the ring.
	private int wrapIndex(int offset) {
		assert(this.getItemCount() > 0);
		
		int index = this.currentIndex + offset;
		// Example: currentIndex 0 with offset -1 gives -1 + 3 = 2; currentIndex 2 with offset 2
		// gives 4 - 3 = 1.
		while (index < 0 || index > 2) {
			if (index < 0) {
				index = index + 3;
			} else {
				index = index - 3;
			}
		}
		return index;
	}
	
	private int getPageOffset(int pageOffset) {
		// Example: currentOffset 2208 and pageStep 1104 with pageOffset -1 give 1104 left-to-right
		// and 3312 right-to-left.
		if (!this.isRightToLeft()) {
			return this.currentOffset + pageStep * pageOffset;
		} else {
			return this.currentOffset - pageStep * pageOffset;
		}
	}
	
	/**
	 * Edges leave out the shadows: with offset 0, step 1104 and shadows of 12, the left edge is 12
	 * and the right edge 1092.
	 */
	private int getPageLeftEdge(int pageOffset) {
		return this.getPageOffset(pageOffset) + this.getPageLeftShadowWidth();
	}
	
	private int getPageRightEdge(int pageOffset) {
		return this.getPageOffset(pageOffset) + pageStep - this.getPageRightShadowWidth();
	}
	
	/**
	 * A negative delta counts as forward in left-to-right layout and a positive one in
	 * right-to-left; isBackwardDelta is the opposite. Zero is neither.
	 */
	private boolean isForwardDelta(int offset) {
		if (!this.isRightToLeft()) {
			return offset < 0;
		} else {
			return offset > 0;
		}
	}

	private boolean isBackwardDelta(int offset) {
		if (!this.isRightToLeft()) {
			return offset > 0;
		} else {
			return offset < 0;
		}
	}
	
	/**
	 * True while the viewport's left lies before the current page's left edge in the forward
	 * sense.
	 */
	private boolean isDraggingForward() {
		return isForwardDelta(this.getViewportBounds().left - this.getPageLeftEdge(0));
	}
	
	/**
	 * True once the viewport's left has reached or passed the next page's left edge.
	 */
	private boolean canFlipNext() {
		if (!this.isRightToLeft()) {
			return this.getPageLeftEdge(1) <= this.getViewportBounds().left;
		} else {
			return this.getPageLeftEdge(1) >= this.getViewportBounds().left;
		}
	}
	
	private boolean isDraggingBackward() {
		return this.isBackwardDelta(this.getViewportBounds().left - this.getPageLeftEdge(0));
	}
	
	private boolean canFlipPrevious() {
		if (!this.isRightToLeft()) {
			return this.getPageLeftEdge(-1) >= this.getViewportBounds().left;
		} else {
			return this.getPageLeftEdge(-1) <= this.getViewportBounds().left;
		}
	}
	
	private boolean isRightToLeft() {
		return this.getPageLayout() == PageFlow.RIGHT_TO_LEFT;
	}
	
	private void layoutCells() {
		Rect bounds = this.getViewportBounds();
		// With OVERLAP, only the cell that moves is offset, by its distance from the viewport;
		// every other cell is reset to 0.
		if (this.flipEffect == FlipEffect.OVERLAP) {
			if (isDraggingBackward()) {
				int offset = bounds.left - getPageLeftEdge(1);
				getCellsView().setItemOffset(wrapIndex(1), offset, 0);
				getCellsView().setItemOffset(wrapIndex(0), 0, 0);
				getCellsView().setItemOffset(wrapIndex(-1), 0, 0);
			} else if (isDraggingForward()) {
				int offset = bounds.left - getPageLeftEdge(0);
				getCellsView().setItemOffset(wrapIndex(0), offset, 0);
				getCellsView().setItemOffset(wrapIndex(1), 0, 0);
				getCellsView().setItemOffset(wrapIndex(-1), 0, 0);
			} else {
				getCellsView().setItemOffset(wrapIndex(-1), 0, 0);
				getCellsView().setItemOffset(wrapIndex(0), 0, 0);
				getCellsView().setItemOffset(wrapIndex(1), 0, 0);
			}
		} else if (this.flipEffect == FlipEffect.GRADIENT) {
			// With GRADIENT the fading cell's alpha is 1 - |offset| / pageStep; for example, an
			// offset of 552 with a step of 1104 gives 0.5.
			if (isDraggingBackward()) {
				int offset = bounds.left - getPageLeftEdge(0);
				getCellsView().setItemOffset(wrapIndex(0), offset, 0);
				getCellsView().setItemAlpha(wrapIndex(0), 1.0f - (float)Math.abs(offset) / (float)pageStep);
				offset = bounds.left - getPageLeftEdge(1);
				getCellsView().setItemOffset(wrapIndex(1), offset, 0);
				getCellsView().setItemAlpha(wrapIndex(1), 1.0f);
				getCellsView().setItemOffset(wrapIndex(-1), 0, 0);
				getCellsView().setItemAlpha(wrapIndex(-1), 1.0f);
			} else if (isDraggingForward()) {
				int offset = bounds.left - getPageLeftEdge(0);
				getCellsView().setItemOffset(wrapIndex(0), offset, 0);
				getCellsView().setItemAlpha(wrapIndex(0), 1.0f);
				offset = bounds.left - getPageLeftEdge(-1);
				getCellsView().setItemOffset(wrapIndex(-1), offset, 0);
				// While dragging toward the previous page, that page fades by its own distance
				// from the viewport, and the current page stays opaque.
				getCellsView().setItemAlpha(wrapIndex(-1), 1.0f - (float)Math.abs(offset) / (float)pageStep);
				getCellsView().setItemOffset(wrapIndex(1), 0, 0);
				getCellsView().setItemAlpha(wrapIndex(1), 1.0f);
			} else {
				getCellsView().setItemOffset(wrapIndex(0), 0, 0);
				getCellsView().setItemAlpha(wrapIndex(0), 1.0f);
				getCellsView().setItemOffset(wrapIndex(-1), 0, 0);
				getCellsView().setItemAlpha(wrapIndex(-1), 1.0f);
				getCellsView().setItemOffset(wrapIndex(1), 0, 0);
				getCellsView().setItemAlpha(wrapIndex(1), 1.0f);
			}
		}
	}
	
}
