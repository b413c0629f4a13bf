/*
 * Contract for a draggable item: it supplies the drag image and rectangles, reports its status and
 * drag flags, and gets start and finish callbacks. DragController2 reads its bitmap and hit rect.
 */
package com.syteria.reader.ui.general.drag;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 可拖动的item
 */
public interface DragItem {

	Rect getHitRect();
	
	Rect getRectOnScreen();
	/**
	 * 拖动视图半透明镜象资源
	 */
	Bitmap getDragViewBitmap();

	/**
	 * 条目状态
	 */
	ItemStatus getItemStatus();

	void setItemStatus(ItemStatus itemStatus);

	/**
	 * 开始拖拽
	 */
	void onDragStart();

	/**
	 * 是否正在拖拽中
	 */
	boolean isDragging();

	/**
	 * 是否可拖拽
	 */
	boolean isDraggable();
	
	/**
	 * 能否被放置
	 */
	boolean isDropAllowed();

	boolean isActivated();

	void onDragFinish();
	
	Rect getRectFor(DropTarget dropTarget);
}
