/*
 * Holds a drop target's view, tag, index and enabled flag, fixed at construction as there are no
 * setters; DragController2 keeps one as its current target.
 */
package com.syteria.reader.ui.general.drag;

import android.view.View;

public class DropTarget {

    private int index;
    private View view;
    private boolean enabled;
    private Object tag;

    public DropTarget(View view, Object tag, int index, boolean enabled) {
        this.index = index;
        this.view = view;
        this.enabled = enabled;
        this.tag = tag;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

}
