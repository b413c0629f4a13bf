/*
 * Provides a label view carrying per-book display state: a book uuid, start and finished texts,
 * pending and ready counts, and progress values. When removed from the window it notifies a
 * one-shot listener with its uuid, then clears the uuid.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;

import com.syteria.reader.ui.general.QzLabelView;

public class BookStateView extends QzLabelView
{
    private String          bookUuid               = null;

    private String          finishedText           = null;
    private int             pendingCount            = 0;
    private int             readyCount              = 0;

    private String          startText              = null;

    private int             progressMax            = 0;
    private int             progressValue          = 0;

    private BookStateListener  detachedListener       = null;

    public BookStateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BookStateView(Context context)
    {
        this(context, null);
    }

    public void setFinishedText(String text)
    {
        finishedText = text;
    }

    public void setStartText(String text)
    {
        startText = text;
    }

    public void setDetachedListener(BookStateListener listener)
    {
        this.detachedListener = listener;
    }

    public String getBookUuid()
    {
        return bookUuid;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The listener is called at most once and then dropped, so a later detach does nothing
        // unless a listener is set again.
        if (detachedListener != null)
        {
            detachedListener.onBookStateChanged(bookUuid, this);
            detachedListener = null;
        }
        // Cleared only after notifying, so the listener still receives the uuid.
        clearBookUuid();
        super.onDetachedFromWindow();
    }

    private void clearBookUuid()
    {
        bookUuid = null;
    }
}
