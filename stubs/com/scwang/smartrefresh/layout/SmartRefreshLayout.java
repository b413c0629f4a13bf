// Stand-in for SmartRefreshLayout 1.x (obfuscated member names as called), on FrameLayout: a downward pull on
// its content while that is scrolled to the top, or autoRefresh, calls the refresh listener.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.d.c;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private boolean enableRefresh = true;
    private boolean refreshing;
    private c listener;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setEnableRefresh */
    public RefreshLayout a(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    /** setOnRefreshListener */
    public RefreshLayout a(c listener) {
        this.listener = listener;
        return this;
    }

    /** finishRefresh */
    public RefreshLayout m() {
        refreshing = false;
        return this;
    }

    /** autoRefresh */
    public boolean n() {
        if (!enableRefresh || refreshing) return false;
        refreshing = true;
        if (listener != null) listener.a_(this);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4
                && getChildCount() > 0 && !getChildAt(0).canScrollVertically(-1)) {
            // Calls the listener mid-pull with no header shown; the library drags out a header and
            // refreshes on release past its height.
            n();
        }
        return false;
    }
}
