// Stand-in for SmartRefreshLayout's OnRefreshListener (obfuscated names kept).
package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface c {
    /** onRefresh */
    void a_(RefreshLayout refreshLayout);
}
