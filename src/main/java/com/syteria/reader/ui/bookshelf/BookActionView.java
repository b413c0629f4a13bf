/*
 * Displays one book's current action as one of four overlapping children inflated from a layout: a
 * text label, an edit check box, an image and a retry label. Callers pass a BookStateType to
 * setAction. applyAction does extra setup for a few states, stores the state, and then uses the
 * predicate methods to decide enabledness, clickability and which child is visible. The enabled
 * flag is also passed to every direct child, so their state-based drawables and colours follow it.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ui.bookshelf.BookStateProvider.BookStateType;
import com.syteria.reader.ui.general.UiUtils;

public class BookActionView extends FrameLayout
{
    private final TextView textView;
    private final CheckBox  editCheckBox;
    private final TextView  retryView; 
    private final ImageView imageView;

    /**
     * Edge length of 42 dp, converted to pixels for the display density once at construction.
     */
    private final int iconSize;
    /**
     * Last state given to applyAction. The predicate methods read this field, not the parameter,
     * so it must be assigned before they run.
     */
    private BookStateType action;

    public BookActionView(Context context)
    {
        this(context, null);
    }

    public BookActionView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BookActionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // inflate attaches the layout's children to this view, so it must come before the
        // findViewById calls that resolve them.
        inflate(context, R.layout.bookshelf__book_action_view, this);
        textView  = (TextView)   findViewById(R.id.bookshelf__book_action_view__text);
        editCheckBox = (CheckBox) findViewById(R.id.bookshelf__book_action_view__edit);
        retryView = (TextView) findViewById(R.id.bookshelf__book_action_view__retry);
        imageView = (ImageView)  findViewById(R.id.bookshelf__book_action_view__image);
        iconSize  = DensityUtil.dip2px(getContext(), 42.0F);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Plain View.setEnabled does not cascade, so children are enabled one by one and their
        // state lists follow the parent.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setEnabled(enabled);
    }

    public void setAction(BookStateType action)
    {
        // Uses -1 as the progress argument when the caller supplies none.
        applyAction(action, -1.0f, false);
    }

    public void setAction(BookStateType action, float progress)
    {
        applyAction(action, progress, false);
    }

    private boolean isEditing()
    {
        return action == BookStateType.EDIT;
    }

    private boolean isFailed()
    {
        return action == BookStateType.DOWNLOAD_FAILED
            || action == BookStateType.UPLOAD_FAILED;
    }

    /**
     * Text, image, check box and retry sets do not overlap, so at most one child is visible. A
     * state in none of them hides all four.
     */
    private boolean showsText()
    {
        return action == BookStateType.READ
            || action == BookStateType.UPDATE
            || action == BookStateType.CONNECTING
            || action == BookStateType.GIFI;
    }

    private boolean showsImage()
    {
        return action == BookStateType.DOWNLOAD_PAUSED
            || action == BookStateType.UPLOAD_PAUSED
            || action == BookStateType.DOWNLOADING
            || action == BookStateType.DOWNLOAD
            || action == BookStateType.UPLOADING
            || action == BookStateType.UPLOAD;
    }

    /**
     * EDIT and CONNECTING are missing from this list, so in those states the view is disabled and
     * not clickable.
     */
    private boolean isActionable()
    {
        return action == BookStateType.DOWNLOAD_PAUSED ||
               action == BookStateType.UPLOAD_PAUSED ||
               action == BookStateType.READ ||
               action == BookStateType.UPDATE ||
               action == BookStateType.DOWNLOAD ||
               action == BookStateType.DOWNLOADING ||
               action == BookStateType.DOWNLOAD_FAILED ||
               action == BookStateType.UPLOAD ||
               action == BookStateType.UPLOADING ||
               action == BookStateType.UPLOAD_FAILED ||
               action == BookStateType.GIFI;
    }

    private void applyAction(BookStateType action, float progress, boolean indeterminate)
    {
        // Switching on a null enum throws NullPointerException. States without a case skip
        // straight to the shared visibility logic below. For example, DOWNLOAD_FAILED does no
        // setup, is actionable, and shows only retryView.
        switch (action)
        {
            case READ:
            {
                textView.setText(R.string.bookshelf__book_action_view__read);
                // Keeps the current padding, because a background drawable with its own padding
                // would otherwise replace it.
                UiUtils.setBackgroundKeepPadding(textView, R.drawable.general__shared__button_light_29dip_c9c9c9);
                textView.setTextColor(getContext().getResources().getColorStateList(R.color.general__shared__666666_pressed));
                break;
            }
            case EDIT:
            {
                editCheckBox.setChecked(indeterminate);
                break;
            }
            case DOWNLOADING:
            {
                showProgress(progress, false, action == BookStateType.DOWNLOADING);
                break;
            }
            case UPLOADING:
            {
                showProgress(progress, false, action == BookStateType.DOWNLOADING);
                break;
            }
            case DOWNLOAD_PAUSED:
            {
                showProgress(progress, true, action == BookStateType.DOWNLOAD_PAUSED);
                break;
            }
            case UPLOAD_PAUSED:
            {
                showProgress(progress, true, action == BookStateType.DOWNLOAD_PAUSED);   
                break;
            }
        }
        
        
        // Stored after the per-state setup and before the predicate calls below, which depend on
        // it.
        this.action = action;

        this.setEnabled(isActionable());
        this.setClickable(isActionable());
        // INVISIBLE rather than GONE keeps every child laid out, so switching states does not
        // resize the view.
        this.textView.setVisibility(showsText() ? View.VISIBLE : View.INVISIBLE);
        this.editCheckBox.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
        this.imageView.setVisibility(showsImage() ? View.VISIBLE : View.INVISIBLE);
        this.retryView.setVisibility(isFailed() ? View.VISIBLE : View.INVISIBLE);
    }

    public void showProgress(float progress, boolean idle, boolean downloading)
    {

    }
}
