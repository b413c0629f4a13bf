/*
 * Keeps a caller-supplied list that drag code reorders in place, and builds a grid cell for each
 * entry. removeItem, moveItem and addItem edit the list and set a dirty flag. notifyItemDropped
 * and commitChanges report the list to the DataListener and clear that flag. getItemView gets each
 * cell from the subclass's getView, gives the cell at draggedPosition the dragged status, and
 * while animating slides cells out and back in by whole rows. Only setItems and commitChanges call
 * notifyItemsChanged, so the other edits refresh the grid only once commitChanges runs.
 */
package com.syteria.reader.ui.general.drag;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.syteria.core.ui.GridItemsView;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.ui.bookshelf.BookshelfItemView;

import java.util.List;

public abstract class DragAdapter<T> extends HatGridView.GridAdapter
{
    /**
     * The list is kept by reference, not copied, so every edit made here also changes the caller's
     * list.
     */
    private List<T> items;
    public DataListener listener;
    /**
     * Position that getItemView shows with the dragged status; -1 matches no cell.
     */
    private int draggedPosition = -1;
    private boolean animating = false;
    private int columns = 3;
    /**
     * True after a removal, move or insert that has not yet been reported to the listener.
     */
    private boolean dirty;

    public DragAdapter(List<T> list)
    {
        setItems(list);
        // Loading the first list is not an edit, so the first commitChanges must not report it
        // through onItemsChanged.
        this.dirty = false;
    }

    public abstract BookshelfItemView getView(int position,
            View convertView, ViewGroup parent);

    public void setListener(DataListener dataListener)
    {
        this.listener = dataListener;
    }

    @Override
    public int getItemCount()
    {
        if (this.items == null)
            return 0;
        return this.items.size();
    }

    /** The position of an item in the list, or def when it is not there. */
    public int getItemPosition(Object item, int def)
    {
        // indexOf compares with equals, so an equal but distinct object also matches; a null list
        // gives def.
        int position = this.items == null ? -1 : this.items.indexOf(item);
        return position < 0 ? def : position;
    }

    public void removeItem(Object item, int position)
    {
        // The item is removed only when this exact object (same reference) sits at that position,
        // so a stale position leaves the list unchanged.
        if (this.items != null && !isOutOfRange(position) && this.items.get(position) == item)
        {
            this.items.remove(position);
            this.dirty = true;
        }
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent)
    {
        // While animating, no recycled view is passed to getView, so the old view stays free to
        // play its slide-out animation.
        BookshelfItemView itemView = getView(position,
                this.animating ? null : convertView, parent);
        Animation itemAnimation = itemView.getAnimation();
        // Animations started elsewhere are cleared from both the new and the recycled view, but
        // OffsetAnimation instances, which this adapter starts, keep running.
        if ((itemAnimation != null) && (!(itemAnimation instanceof OffsetAnimation)))
            itemView.clearAnimation();
        if (convertView != null)
        {
            Animation oldAnimation = convertView.getAnimation();
            if ((oldAnimation != null) && (!(oldAnimation instanceof OffsetAnimation)))
                convertView.clearAnimation();
        }
        itemView.setItemStatus(position == this.draggedPosition ? ItemStatus.Draged
                : ItemStatus.Normal);
        if (this.animating)
        {
            GridItemsView gridItemsView = (GridItemsView) parent
                    .getParent();
            if (convertView != null)
            {
                // Type 2 is Animation.RELATIVE_TO_PARENT, so the old view slides left by columns
                // parent widths, each column starting 150 ms later: with 3 columns, position 4 is
                // in column 1 and runs from 150 to 450 ms.
                TranslateAnimation outAnimation = new OffsetAnimation(
                        2, 0.0F, 2, -1.0F * this.columns, 2, 0.0F, 2,
                        0.0F);
                outAnimation.setDuration(300L);
                outAnimation
                        .setStartOffset(150 * (position % this.columns));
                convertView.startAnimation(outAnimation);
            }
            if (gridItemsView != null)
            {
                // The new view enters from columns parent widths to the right after the slide-out:
                // for position 4 with 3 columns it starts at 300 + 150 * (1 + 3) = 900 ms, and
                // fillBefore holds it off to the right until then.
                TranslateAnimation inAnimation = new OffsetAnimation(
                        2, 1.0F * this.columns, 2, 0.0F, 2, 0.0F, 2,
                        0.0F);
                inAnimation.setFillEnabled(true);
                inAnimation.setFillBefore(true);
                inAnimation.setStartOffset(300 + 150
                        * (position % this.columns + this.columns));
                inAnimation.setDuration(300L);
                itemView.startAnimation(inAnimation);
            }
        }
        return itemView;
    }

    @Override
    public Object getItem(int position)
    {
        if (this.items == null)
            return null;
        // A position outside the list throws from List.get.
        return this.items.get(position);
    }

    public void setItems(List<T> list)
    {
        this.items = list;
        notifyItemsChanged();
    }

    public void setDraggedPosition(int position)
    {
        this.draggedPosition = position;
    }

    public void moveItem(Object item, int position)
    {
        // The range is checked against the size before the item is taken out, so the last index
        // stays valid after the removal.
        if (item == null || isOutOfRange(position))
            return;
        // remove(Object) drops the first equal element; if the item was not in the list, the list
        // grows by one.
        if (this.items.contains(item))
            this.items.remove(item);
        this.items.add(position, (T) item);
        this.dirty = true;
        if (this.listener != null)
            this.listener.onItemMoved(item, position);
    }

    public void notifyItemDropped(Object item, int position)
    {
        if (this.listener == null)
            return;
        // With no listener the call returns before the dirty flag is cleared.
        this.dirty = false;
        // The replaced item is read at position from the current list, so it reflects any moves
        // already applied.
        this.listener.onItemReordered(this.items, item, getItem(position),
                position);
    }

    public int addItem(Object item, int position)
    {
        // The assert runs only when assertions are enabled, and the method always returns 0.
        assert item != null;
        this.items.add(position, (T) item);
        this.dirty = true;
        return 0;
    }

    public void commitChanges()
    {
        // onItemsChanged fires only for unreported edits and only with a listener set, but the
        // grid refresh below runs in every case.
        if ((this.listener != null) && (this.dirty))
        {
            this.dirty = false;
            this.listener.onItemsChanged(this.items);
        }
        notifyItemsChanged();
    }

    private boolean isOutOfRange(int position)
    {
        // Valid positions run from 0 to size - 1; the list must not be null here.
        return (position < 0) || (position >= this.items.size());
    }

    public static abstract interface DataListener
    {
        public abstract void onItemsChanged(List<?> list);

        public abstract void onItemReordered(List<?> list,
                Object item, Object replacedItem, int position);

        public abstract void onItemMoved(Object item, int position);
    }

    // Marks the adapter's own animations so they are not cleared when views are reused.
    private static class OffsetAnimation extends TranslateAnimation
    {
        public OffsetAnimation(int fromXType, float fromXValue, int toXType,
                float toXValue, int fromYType, float fromYValue, int toYType,
                float toYValue)
        {
            super(fromXType, fromXValue, toXType, toXValue, fromYType,
                    fromYValue, toYType, toYValue);
        }
    }
}
