/*
 * Plain FrameLayout subclass that only passes its context to the parent constructor.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.widget.FrameLayout;

public class ScrollShowView extends FrameLayout
{
    public ScrollShowView(Context context)
    {
        super(context);
    }
}
