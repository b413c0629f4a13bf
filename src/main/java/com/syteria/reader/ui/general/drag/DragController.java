/*
 * Runs a touch-driven drag on the main thread. startDrag opens a floating view (DragController2)
 * at the last touch-down point, move events drag it, and an up event, or a cancel seen by
 * interceptTouch, ends it. Each move either schedules activation of the item under the view after
 * 300 ms or queues the pair of items around the pointer, which reaches the DragSource as a drop if
 * still the same 510 ms later; touching the edges queues pause or scroll messages. All timed work
 * goes through one Handler, where any message that fires cancels the rest. endDrag animates the
 * view onto a hovered item, through the DragHandlers, or back to its start, and each of these
 * paths ends in resetDrag.
 */
package com.syteria.reader.ui.general.drag;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.reader.ui.bookshelf.BookshelfController;

import java.util.ArrayList;
import java.util.List;

public class DragController
{
    /**
     * Screen rect of the dragged item, where the view animates back when no item takes the drop.
     */
    private Rect startRect;
    /**
     * Screen area checked by checkEdgeScroll; while it is null, no edge pausing or scrolling
     * happens.
     */
    private Rect visibleBounds;
    /**
     * Candidate targets; this list is cleared on reset and when replaced, so the caller's list is
     * emptied too.
     */
    private List<DragItem> items;
    private DragController2 dragger;
    /**
     * Set only through setHovering; while true, activation messages are ignored and endDrag takes
     * the animateBack path.
     */
    private boolean hovering;
    private boolean dropEnabled;
    private DragState state;
    private DragSource dragSource;
    /**
     * Item activated by the last activation message; endDrag drops onto it only if it is still
     * Actived.
     */
    private DragItem hoverItem;
    private final BookshelfController controller;
    /**
     * Raw screen coordinates of the last touch-down, where the floating view is first placed.
     */
    private Point touchPoint;
    /**
     * Cleared in resetDrag, so handlers have to be added again for each drag.
     */
    private ArrayList<DragHandler> handlers;
    /**
     * Bound to the main looper, so delayed messages are handled on the UI thread.
     */
    private final Handler handler;
    /**
     * activateDelay matches the 300 ms activation delay; the msg fields name the codes 0 to 4,
     * which the code below uses as literals.
     */
    private final int activateDelay = 300;
    private final int msgActivate = 0;
    private final int msgDrop = 1;
    private final int msgPause = 2;
    private final int msgScrollUp = 3;
    private final int msgScrollDown = 4;
    /**
     * Neighbours found on the latest move; a drop message acts only if its own neighbours still
     * match these.
     */
    private DragItem[] lastTargets;

    public DragController(BookshelfController bookshelfController)
    {
        this.controller = bookshelfController;
        this.hovering = false;
        this.dropEnabled = true;
        this.hoverItem = null;
        this.touchPoint = new Point();
        this.handlers = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                DragController.this.handleMessage(message);
            }
        };
        setState(DragState.Closed);
    }

    public boolean isActive()
    {
        return this.state != DragState.Closed;
    }

    public void clearItems()
    {
        if (this.items != null)
            this.items.clear();
        this.items = null;
    }

    public void setItems(List<DragItem> list)
    {
        if (this.items != null)
            this.items.clear();
        this.items = list;
        refreshStartRect();
    }

    public void setStartRect(Rect rect)
    {
        this.startRect = rect;
    }

    public void setVisibleBounds(Rect rect)
    {
        this.visibleBounds = rect;
    }

    public void setTarget(DropTarget dropTarget)
    {
        if (this.dragger != null)
            this.dragger.setTarget(dropTarget);
    }

    public void setDropEnabled(boolean enabled)
    {
        this.dropEnabled = enabled;
    }

    public void setState(DragState dragState)
    {
        this.state = dragState;
    }

    public void setDragSource(DragSource source)
    {
        this.dragSource = source;
    }

    public void addHandler(DragHandler dragHandler)
    {
        this.handlers.add(dragHandler);
    }

    public void removeHandler(DragHandler dragHandler)
    {
        this.handlers.remove(dragHandler);
    }

    /**
     * Consumes every key event while a drag is open.
     */
    public boolean handleKeyEvent(KeyEvent event)
    {
        return isActive();
    }

    public boolean interceptTouch(MotionEvent event)
    {
        // Actions 0, 1, 2 and 3 are MotionEvent ACTION_DOWN, ACTION_UP, ACTION_MOVE and
        // ACTION_CANCEL.
        switch (event.getAction())
        {
        case 0:
            this.touchPoint.set((int) event.getRawX(),
                    (int) event.getRawY());
            break;
        case 1:
        case 3:
            endDrag();
            break;
        default:
            break;
        }
        // Returning true while active takes the rest of the touch stream away from child views.
        return isActive();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isActive())
            return false;
        switch (event.getAction())
        {
        case 0:
            this.touchPoint.set((int) event.getRawX(),
                    (int) event.getRawY());
            break;
        case 1:
            endDrag();
            break;
        case 2:
            onDragMove(event);
            break;
        default:
            break;
        }
        return true;
    }

    public boolean canStartDrag()
    {
        return this.controller.isDragEnabled();
    }

    public void startDrag(final View view, final DragItem dragItem,
            Object data, int position)
    {
        this.controller.onDragStart();
        // The dragged status is posted, so it is applied on a later turn of the main loop, after
        // this method has shown the view.
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                dragItem.setItemStatus(ItemStatus.Draged);
            }
        });
        setState(DragState.Dragging);
        this.startRect = dragItem.getRectOnScreen();
        this.dragger = new DragController2(view.getContext(), view,
                dragItem, this.touchPoint.x, this.touchPoint.y);
        setTarget(new DropTarget(view, data, position,
                dragItem.isActivated()));
        this.dragger.show(this.touchPoint.x, this.touchPoint.y);
        notifyDragStarted();
    }

    public void setHovering(boolean hovering)
    {
        if (this.dragger == null)
            return;
        this.hovering = hovering;
        // Turning hovering on finishes the hovered item but keeps it in hoverItem; turning it off
        // resets the view only when a hovered item exists and is no longer Actived.
        if (hovering)
        {
            this.dragger
                    .setState(DragController2.DragViewState.Actived);
            if (this.hoverItem != null)
                this.hoverItem.onDragFinish();
        }
        else if (this.hoverItem != null && this.hoverItem.getItemStatus() != ItemStatus.Actived)
        {
            this.dragger.setState(DragController2.DragViewState.Normal);
        }
    }

    private Rect getStartRect()
    {
        // Falls back to the item now marked Draged, and then to an empty Rect.
        if (this.startRect == null)
            refreshStartRect();
        if (this.startRect == null)
            return new Rect();
        return this.startRect;
    }

    private void refreshStartRect()
    {
        DragItem selectedItem = findSelectedItem();
        if (selectedItem == null)
            return;
        // With no Draged item, the previous startRect is kept.
        this.startRect = selectedItem.getRectOnScreen();
    }

    private DragItem findSelectedItem()
    {
        if (this.items == null)
            return null;
        for (DragItem item : this.items)
        {
            if (item.getItemStatus() == ItemStatus.Draged)
                return item;
        }
        return null;
    }

    private void resetDrag()
    {
        // notifyTargetChanged also cancels all pending messages before the floating view is
        // dismissed.
        notifyTargetChanged(this.dragger == null ? null : this.dragger
                .getTarget());
        if (this.dragger != null)
        {
            this.dragger.dismiss();
            this.dragger = null;
        }
        clearItems();
        this.dragSource = null;
        this.hoverItem = null;
        // Handlers registered for this drag are dropped here.
        this.handlers.clear();
        this.hovering = false;
        this.state = DragState.Closed;
        this.controller.onDragEnd();
        this.controller.afterDragEnd();
    }

    private void endDrag()
    {
        if (this.dragger == null)
            return;
        // A drag ends once: Closing blocks repeated up or cancel events until resetDrag sets
        // Closed.
        if ((this.state == DragState.Closing) || (this.state == DragState.Closed))
            return;
        this.state = DragState.Closing;
        // Drop onto the hovered item: the view animates into that item's rect for the current
        // target, then the source receives the drop along with the finish action.
        if ((this.dragSource != null) && (this.hoverItem != null) && (this.hoverItem.getItemStatus() == ItemStatus.Actived))
        {
            Rect targetRect = this.hoverItem.getRectFor(this.dragger
                    .getTarget());
            this.dragger
                    .animateTo(targetRect, 0.0F, new Runnable()
                        {
                            public void run()
                            {
                                DragController.this.hoverItem.onDragFinish();
                                DragController.this.dragSource
                                        .onDropAnimated(
                                                DragController.this,
                                                DragController.this.dragger
                                                        .getTarget(),
                                                DragController.this.hoverItem,
                                                DragController.this
                                                        .createFinishAction());
                            }
                        });
            return;
        }
        // While hovering, the view first animates back, then the handlers get the finish action
        // plus a fallback that flies the view to its start rect and then finishes.
        if (this.hovering)
        {
            this.dragger.animateBack(new Runnable()
            {
                public void run()
                {
                    DragController.this.notifyTargetAnimated(
                            DragController.this.dragger.getTarget(),
                            DragController.this.createFinishAction(), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DragController.this
                                            .dragger
                                            .animateTo(
                                                    DragController.this
                                                            .getStartRect(),
                                                    1.0F,
                                                    DragController.this
                                                            .createFinishAction());
                                }
                            });
                }
            });
            return;
        }
        // Otherwise the view returns to where the drag started.
        this.dragger
                .animateTo(getStartRect(), 1.0F, createFinishAction());
    }

    private Runnable createFinishAction()
    {
        // Resets the item still marked Draged to Normal and closes the drag; every endDrag path
        // ends by running one of these.
        return new Runnable()
        {
            public void run()
            {
                DragItem selectedItem = DragController.this.findSelectedItem();
                if (selectedItem != null)
                    selectedItem.setItemStatus(ItemStatus.Normal);
                DragController.this.resetDrag();
            }
        };
    }

    private void onDragMove(MotionEvent event)
    {
        if (this.dragger == null)
            return;
        this.dragger.moveTo((int) event.getRawX(), (int) event.getRawY());
        // While pausing, only the view follows the finger and no targets are looked up.
        if (this.state == DragState.Pausing)
            return;
        notifyMove((int) event.getRawX(), (int) event.getRawY());
        // Edge handling takes precedence, so no target or drop is sought while the view touches or
        // leaves the bounds.
        if (checkEdgeScroll())
            return;
        DragItem target = findTargetAt(new Point(
                (int) event.getRawX(),
                (int) event.getRawY()));
        // hasMessages(0, target) matches by object, so a pending activation for the same target
        // survives and fires 300 ms after the pointer first reached it; moving elsewhere drops it.
        if (target == null || !this.handler.hasMessages(0, target))
            this.handler.removeMessages(0);
        // Leaving the hovered item finishes it, though it stays in hoverItem.
        if (this.hoverItem != null
                && this.hoverItem != target)
            this.hoverItem.onDragFinish();
        if ((target != null)
                && (this.dragger.getTarget().isEnabled()))
        {
            // activate the hovered item after a short delay
            if ((target.getItemStatus() != ItemStatus.Actived)
                    && (target.getItemStatus() != ItemStatus.Draged))
            {
                Message activateMessage = Message.obtain(
                        this.handler, 0, target);
                this.handler.sendMessageDelayed(activateMessage, 300L);
            }
            return;
        }
        if (!this.hovering)
            this.dragger.setState(DragController2.DragViewState.Normal);
        // With no target, a drop message carries the items around the pointer; the first one
        // queued fires 510 ms later and acts only if the latest move found the same pair.
        DragItem[] neighbours = findNeighbours(new Point(
                (int) event.getRawX(),
                (int) event.getRawY()));
        Message dropMessage = Message.obtain(this.handler, 1,
                neighbours);
        this.handler.sendMessageDelayed(dropMessage, 510L);
        this.lastTargets = neighbours;
    }

    private DragItem findTargetAt(Point point)
    {
        if (!this.dropEnabled)
            return null;
        if (this.items == null)
        {
            if (this.dragSource != null)
                this.dragSource.onTargetsMissing(this);
            return null;
        }
        Rect dragRect = this.dragger.getVisibleRect();
        Rect overlap = new Rect();
        // Example: a 100 x 200 dragged view has area 20000, so an item needs an overlap of at
        // least 10000, such as 100 x 100.
        int dragArea = dragRect.width() * dragRect.height();
        for (DragItem item : this.items)
        {
            if (item.getHitRect().contains(point.x, point.y))
            {
                overlap.setIntersect(item.getHitRect(), dragRect);
                // the item is a target once it covers at least half of the dragged view
                if (overlap.width() * overlap.height() >= 0.5D * dragArea)
                    return item;
            }
        }
        return null;
    }

    // Finds the items before and after the insert position under the point.
    private DragItem[] findNeighbours(Point point)
    {
        if (this.items == null)
        {
            if (this.dragSource != null)
                this.dragSource.onTargetsMissing(this);
            return null;
        }
        // An empty list yields no neighbours.
        if (this.items.size() <= 0)
            return null;
        DragItem[] neighbours = new DragItem[2];
        int i = 0;
        // i stops at the first item the point lies before in row order, or at size when the point
        // is past every item.
        while (i < this.items.size() && !isBefore(point, this.items.get(i).getHitRect()))
            i++;
        // Pointer before the first item: the pair is (null, first item), provided the first item
        // reports isDragging.
        if (i <= 0)
        {
            neighbours[0] = null;
            int index = findDraggingIndex(i);
            if (index < 0)
                return null;
            neighbours[1] = this.items.get(index);
        }
        else if (i >= this.items.size())
        {
            // Pointer past the last item: the pair is the last item reporting isDragging and the
            // one after it, or null when that is the last item.
            int index = findDraggingIndex(this.items.size() - 1);
            if (index < 0)
                return null;
            neighbours[0] = this.items.get(index);
            neighbours[1] = index != this.items.size() - 1 ? this.items
                    .get(index + 1) : null;
        }
        else
        {
            // Otherwise the pair is the nearest isDragging item at or before i - 1 and the item
            // right after it; index + 1 is at most i, so it stays in range.
            int index = findDraggingIndex(i - 1);
            if (index < 0)
                return null;
            neighbours[0] = this.items.get(index);
            neighbours[1] = this.items.get(index + 1);
        }
        return neighbours;
    }

    private int findDraggingIndex(int index)
    {
        if ((this.items != null) && (this.items.size() > index))
        {
            // Scans backward to 0; returns -1 for a null list, an index past the end, or when no
            // item reports isDragging.
            for (; index >= 0; index--)
            {
                if (this.items.get(index).isDragging())
                    return index;
            }
        }
        return -1;
    }

    // Pauses when the dragged view leaves the bounds, scrolls when it touches the top or bottom edge.
    private boolean checkEdgeScroll()
    {
        if ((this.dragger == null) || (this.visibleBounds == null))
            return false;
        Rect dragRect = this.dragger.getVisibleRect();
        if (!Rect.intersects(this.visibleBounds, dragRect))
        {
            // Leaving the bounds entirely cancels queued scrolls and pauses and sends one pause at
            // once.
            this.handler.removeMessages(3);
            this.handler.removeMessages(4);
            this.handler.removeMessages(2);
            Message pauseMessage = Message.obtain(this.handler, 2);
            this.handler.sendMessage(pauseMessage);
            return true;
        }
        if (dragRect.top < this.visibleBounds.top)
        {
            // Each move over the top edge queues a scroll for 900 ms later; because the first to
            // fire cancels the rest, scrolls repeat at most about every 900 ms while moves keep
            // coming.
            Message scrollUpMessage = Message.obtain(this.handler, 3);
            this.handler.sendMessageDelayed(scrollUpMessage, 900L);
            return true;
        }
        if (dragRect.bottom > this.visibleBounds.bottom)
        {
            Message scrollDownMessage = Message.obtain(this.handler, 4);
            this.handler.sendMessageDelayed(scrollDownMessage, 900L);
            return true;
        }
        return false;
    }

    // True when the point lies above the rect or left of it on the same row.
    private boolean isBefore(Point point, Rect rect)
    {
        // Example with rect top 100, bottom 200, left 50: (10, 150) and (500, 90) are before it,
        // while (60, 150) and (10, 250) are not.
        if (point.y < rect.top)
            return true;
        return (point.y >= rect.top)
                && (point.y <= rect.bottom)
                && (point.x < rect.left);
    }

    private boolean sameTargets(DragItem[] first,
            DragItem[] second)
    {
        // Compares element by element by identity; a null array never matches, so a move that
        // finds no neighbours never leads to a drop.
        if ((first == null) || (second == null))
            return false;
        if (first.length != second.length)
            return false;
        for (int i = 0; i < first.length; i++)
            if (first[i] != second[i])
                return false;
        return true;
    }

    private void cancelPendingMessages()
    {
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
    }

    private void handleMessage(Message message)
    {
        // Any message that fires cancels all others still queued, so only the first of a burst
        // acts and later moves must queue new ones.
        cancelPendingMessages();
        // Once endDrag has begun, timed work is ignored.
        if (this.state == DragState.Closing)
            return;
        switch (message.what)
        {
        case 0:
            if (this.hovering)
                return;
            // Activates the new item after finishing any other hovered one, then remembers it for
            // endDrag.
            DragItem item = (DragItem) message.obj;
            if ((this.hoverItem != null) && (this.hoverItem != item))
                this.hoverItem.onDragFinish();
            item.onDragStart();
            if (this.dragger != null)
                this.dragger
                        .setState(DragController2.DragViewState.Actived);
            this.hoverItem = item;
            return;
        case 1:
            // A drop is passed on only while dragging, with a source and a view present, and only
            // if the pointer stayed between the same pair.
            if ((this.dragSource == null) || (this.dragger == null)
                    || (this.lastTargets == null) || (this.state != DragState.Dragging))
                return;
            DragItem[] targets = (DragItem[]) message.obj;
            if ((targets != null) && (sameTargets(targets, this.lastTargets)))
                this.dragSource.onDrop(this, this.dragger.getTarget(),
                        targets[0], targets[1]);
            return;
        case 2:
            if (this.dragger == null)
                return;
            // Pausing holds only while the handlers' onPause calls run, so a move handled during
            // them only moves the view.
            setState(DragState.Pausing);
            for (DragHandler dragHandler : this.handlers)
                dragHandler.onPause(this.dragger.getTarget());
            setState(DragState.Dragging);
            return;
        case 3:
            // Scrolling up reports false and scrolling down reports true as the down flag.
            if (this.dragSource != null)
                this.dragSource.onHoverChanged(this, false);
            return;
        case 4:
            if (this.dragSource != null)
                this.dragSource.onHoverChanged(this, true);
            return;
        default:
            return;
        }
    }

    private void notifyMove(int x, int y)
    {
        for (DragHandler dragHandler : this.handlers)
            dragHandler.onMove(x, y);
    }

    private void notifyDragStarted()
    {
        for (DragHandler dragHandler : this.handlers)
            dragHandler.onDragStarted();
    }

    private void notifyTargetChanged(DropTarget dropTarget)
    {
        // Target changes and animations first cancel queued timed work, so no stale activation or
        // drop follows them.
        cancelPendingMessages();
        for (DragHandler dragHandler : this.handlers)
            dragHandler.onTargetChanged(dropTarget);
    }

    private void notifyTargetAnimated(DropTarget dropTarget,
            Runnable finishAction, Runnable fallbackAction)
    {
        cancelPendingMessages();
        for (DragHandler dragHandler : this.handlers)
            dragHandler.onTargetAnimated(
                    dropTarget, finishAction, fallbackAction);
    }

    public static enum DragState
    {
        /**
         * Closed means idle; Closing covers the end animation, during which messages and further
         * end events are ignored.
         */
        Dragging, Pausing, Closing, Closed;
    }

    public static abstract interface DragHandler
    {
        public abstract void onMove(int x, int y);

        public abstract void onDragStarted();

        public abstract void onPause(DropTarget dropTarget);

        public abstract void onTargetAnimated(DropTarget dropTarget,
                Runnable finishAction, Runnable fallbackAction);

        public abstract void onTargetChanged(DropTarget dropTarget);
    }

    /**
     * Implemented by the owner of the items; it applies drops and scrolls and is told when no
     * target list is set.
     */
    public static abstract interface DragSource
    {
        public abstract void onDrop(DragController dragController,
                DropTarget dropTarget, DragItem before,
                DragItem after);

        public abstract void onHoverChanged(DragController dragController,
                boolean down);

        public abstract void onDropAnimated(
                DragController dragController,
                DropTarget dropTarget, DragItem dragItem,
                Runnable finishAction);

        public abstract void onTargetsMissing(DragController dragController);
    }
}
