/*
 * A grid view that acts as both drag source and drag handler for a DragController, so the user can
 * reorder its visible items by dragging. The controller gets the visible cells as DragItem objects
 * through getDragItems, so every item view must be a DragItem. When a drop lands on another slot,
 * onDrop slides the cells in between by one slot. It then tells the DragAdapter to move the data
 * and points the controller at the new index. Hovering near an edge scrolls a page and refreshes
 * the controller's items. Positions are adapter indices, while getVisibleView takes an offset from
 * the first visible item.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syteria.core.ui.HatGridView;
import com.syteria.reader.common.AnimationUtils2;
import com.syteria.reader.ui.general.drag.DragAdapter;
import com.syteria.reader.ui.general.drag.DragController;
import com.syteria.reader.ui.general.drag.DragController.DragState;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.DropTarget;
import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DragHatGridView extends HatGridView implements DragController.DragSource, DragController.DragHandler {

	public DragHatGridView(Context context) {
		this(context, null);
	}

	public DragHatGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only the bottom gets padding, 10 dp converted to pixels.
		setGridPadding(0, 0, 0, CommonUtils.dp2px(getContext(), 10.0f));
	}

	/**
	 * Returns the adapter's data for an adapter index, or null when no adapter is set.
	 */
	public Object getDragItem(int index) {
		DragAdapter adapter = (DragAdapter) getAdapter();
		if (adapter != null) {
			return adapter.getItem(index);
		}
		return null;
	}

	@Override
	public void onTargetAnimated(DropTarget dropTarget, Runnable releaseEntrance, Runnable pauseEntrance) {
	}

	@Override
	public void onMove(int newPosition, int oldPosition) {
	}

	@Override
	public void onTargetChanged(DropTarget target) {
		// A dragged position of -1 means no cell is marked as dragged, so changing targets clears
		// the mark and redraws the items.
		DragAdapter adapter = (DragAdapter) getAdapter();
		adapter.setDraggedPosition(-1);
		adapter.invalidateItems();
	}

	@Override
	public void onPause(DropTarget target) {
	}

	@Override
	public void onDragStarted() {
	}

	@Override
	public void onTargetsMissing(DragController controller) {
		assert (controller != null);
		// Gives the controller the cells visible right now as its candidate items.
		List<DragItem> itemList = getDragItems();
		controller.setItems(itemList);
	}

	@Override
	public void onHoverChanged(final DragController controller, boolean isDown) {
		// Nothing to scroll past the last or before the first item.
		int lastPosition = getLastVisibleItemIndex();
		int totalCount = this.getAdapter().getItemCount();
		if ((lastPosition == totalCount - 1 && isDown) || (getFirstVisibleItemIndex() == 0 && !isDown))
			return;

		// The controller stays in Pausing for the 300 ms page scroll. The callback then swaps in
		// the cells visible after scrolling, because the old list belongs to the previous page,
		// and resumes Dragging.
		controller.setState(DragState.Pausing);

		// Scroll by one page, then resume dragging with the new visible items.
		scrollSmoothlyBy(0, isDown ? getHeight() : -1 * getHeight(), 300, new Runnable() {
			@Override
			public void run() {
				controller.setItems(getDragItems());
				controller.setState(DragState.Dragging);
			}
		}, null);
	}

	@Override
	public void onDropAnimated(DragController controller, final DropTarget dropTarget, final DragItem dragItem, final Runnable onDropRunnable) {
		final int targetPos = dropTarget.getIndex();
		// Both steps are posted, so onDropRunnable runs before the adapter is told of the drop.
		// The adapter is only told if dragItem is still among the visible cells.
		Runnable afterAniRunnable = new Runnable() {
			@Override
			public void run() {
				post(onDropRunnable);

				// Put the dragged data at the position of the dropped item.
				post(new Runnable() {
					@Override
					public void run() {
						DragAdapter adapter = (DragAdapter) getAdapter();
						int position = indexOfItem(dragItem);
						if (position != -1) {
							adapter.notifyItemDropped(dropTarget.getTag(), position);
							adapter.setDraggedPosition(-1);
							adapter.notifyItemsChanged();
						}
					}
				});
			}
		};

		if (isVisibleIndex(targetPos)) {
			// Slide every item after the target one slot back.
			int num = getLastVisibleItemIndex() - targetPos;
			View dst = getVisibleView(targetPos - getFirstVisibleItemIndex());
			for (int i = 1; i <= num; i++) {
				View src = getVisibleView(targetPos - getFirstVisibleItemIndex() + i);
				View srcContainer = (View) src.getParent();
				View dstContainer = (View) dst.getParent();
				AnimationUtils2.translateAnimate(src, 0, dstContainer.getLeft() - srcContainer.getLeft(), 0, dstContainer.getTop()
						- srcContainer.getTop(), 300, true, i == num ? afterAniRunnable : null);
				dst = src;
			}

			if (num < 1) {
				afterAniRunnable.run();
			}

		} else {
			afterAniRunnable.run();
		}
	}

	@Override
	public void onDrop(final DragController controller, final DropTarget dropTarget, final DragItem oldItem, DragItem newItem) {

		int targetPos = dropTarget.getIndex();

		if (oldItem == null && newItem == null) {
			return;
		}

		// Find the position the dragged item moves to.
		int newPosition;
		if (oldItem == null && newItem != null) {
			// Without oldItem the drop lands on the first visible index, without newItem on the
			// last, and with both on oldItem's current index.
			newPosition = getFirstVisibleItemIndex();
		} else {
			newPosition = -1;
		}
		if (oldItem != null && newItem == null) {
			newPosition = getLastVisibleItemIndex();
		}
		if (oldItem != null && newItem != null) {
			newPosition = indexOfItem(oldItem);
		}

		// Dropping onto its own slot needs no shifting.
		if (newPosition == targetPos)
			return;

		controller.setState(DragState.Pausing);

		final int targetPosition = newPosition;
		// Runs after the last slide ends, and does nothing if the drag ended meanwhile. It moves
		// the data, marks the new dragged index and clears the slide animations. It then gives the
		// controller a fresh item list and a target at the new index before resuming Dragging.
		Runnable onSwapEnd = new Runnable() {
			@Override
			public void run() {
				if (controller.isActive()) {
					DragAdapter adapter = (DragAdapter) getAdapter();
					adapter.moveItem(dropTarget.getTag(), targetPosition);
					adapter.setDraggedPosition(targetPosition);
					adapter.notifyItemsChanged();

					clearItemAnimations();
					controller.clearItems();
					controller.setTarget(new DropTarget(dropTarget.getView(), dropTarget.getTag(), targetPosition, dropTarget.isEnabled()));
					controller.setState(DragState.Dragging);
				}
			}
		};

		// The start rect is the screen bounds of the cell at the destination index, which must be
		// visible.
		controller.setStartRect(CommonUtils.getViewScreenRect(getVisibleView(targetPosition - getFirstVisibleItemIndex())));

		// Shift the items between the two positions by one slot.
		if (targetPosition < targetPos) {
			if (!isVisibleIndex(targetPos))
				targetPos = getLastVisibleItemIndex();
			int num = targetPos - targetPosition;
			View dst = getVisibleView(targetPos - getFirstVisibleItemIndex());
			for (int i = 1; i <= num; i++) {
				View src = getVisibleView(targetPos - getFirstVisibleItemIndex() - i);
				View srcContainer = (View) src.getParent();
				View dstContainer = (View) dst.getParent();
				AnimationUtils2.translateAnimate(src, 0, dstContainer.getLeft() - srcContainer.getLeft(), 0, dstContainer.getTop()
						- srcContainer.getTop(), 300, true, i == num ? onSwapEnd : null);
				dst = src;
			}
			if (num < 1) {
				onSwapEnd.run();
			}

		} else {
			// Mirror case: destination 15 and current 12 slide cells 13, 14 and 15 one slot back.
			// An off-screen current index is clamped to the first visible one.
			if (!isVisibleIndex(targetPos))
				targetPos = getFirstVisibleItemIndex();
			int num = targetPosition - targetPos;
			View dst = getVisibleView(targetPos - getFirstVisibleItemIndex());
			for (int i = 1; i <= num; i++) {
				View src = getVisibleView(targetPos - getFirstVisibleItemIndex() + i);
				View srcContainer = (View) src.getParent();
				View dstContainer = (View) dst.getParent();
				AnimationUtils2.translateAnimate(src, 0, dstContainer.getLeft() - srcContainer.getLeft(), 0, dstContainer.getTop()
						- srcContainer.getTop(), 300, true, i == num ? onSwapEnd : null);
				dst = src;
			}
			if (num < 1) {
				onSwapEnd.run();
			}
		}
	}

	public int updateDragItem(Object tag) {
		// Searches the adapter for tag from position 0, marks it as dragged and refreshes. It
		// returns -1 when there is no adapter.
		DragAdapter adapter = (DragAdapter) getAdapter();
		int index = -1;
		if (adapter != null) {
			index = adapter.getItemPosition(tag, 0);
			adapter.setDraggedPosition(index);
			adapter.notifyItemsChanged();
		}
		return index;
	}

	public List<DragItem> getDragItems() {
		List<DragItem> itemList = new ArrayList<DragItem>();

		int visibleItemNum = getVisibleItemCount();
		for (int i = 0; i < visibleItemNum; i++) {
			itemList.add((DragItem) getVisibleView(i));
		}
		return itemList;
	}

	private View getVisibleView(int offset) {
		// The offset indexes the visible-indices array, so one outside 0..visible count - 1 throws
		// ArrayIndexOutOfBoundsException.
		int[] visibleIndices = getVisibleItemIndices();
		return getItemView(visibleIndices[offset]);
	}

	private void clearItemAnimations() {
		for (int i = 0, len = getVisibleItemCount(); i < len; i++) {
			View view = getVisibleView(i);
			view.clearAnimation();
		}
	}

	private boolean isVisibleIndex(int index) {
		int firstVisibleIndex = getFirstVisibleItemIndex();
		int lastVisibleIndex = getLastVisibleItemIndex();

		return firstVisibleIndex <= index && index <= lastVisibleIndex;
	}

	private int indexOfItem(DragItem dragItem) {
		// Compares by identity against visible cells only, so an item scrolled off screen yields
		// -1.
		for (int i = 0, len = getVisibleItemCount(); i < len; i++) {
			View view = getVisibleView(i);
			if (view == dragItem)
				return i + getFirstVisibleItemIndex();
		}

		return -1;
	}
}
