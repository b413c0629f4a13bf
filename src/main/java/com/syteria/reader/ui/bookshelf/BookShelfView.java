/*
 * Builds a side-frame page with a header stacked above a content frame, set as the frame's
 * content. The header starts hidden and is exposed through getHeaderView so callers can style or
 * show it. The view is kept disabled.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syteria.reader.ui.SideFrameView;
import com.syteria.reader.ui.general.HeaderView;

public class BookShelfView extends SideFrameView
{
    private HeaderView  headerView;
    private FrameLayout contentFrame;

    public BookShelfView(Context context)
    {
        super(context);

        contentFrame = new FrameLayout(context);
        headerView = new HeaderView(context);
        headerView.setHasBackButton(false);
        headerView.applyDefaultStyle();

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(headerView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the content frame all the vertical space left under the
        // header.
        linearLayout.addView(contentFrame, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        setContentView(linearLayout);

        // GONE removes the header from layout, so the content frame fills the whole height until
        // the header is shown.
        headerView.setVisibility(View.GONE);

        setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The argument is ignored and super always receives false, so the view stays disabled
        // whatever callers pass.
        super.setEnabled(false);
    }

    public HeaderView getHeaderView()
    {
        return headerView;
    }

}
