/*
 * Computes how many columns fit in a container width, with 380 dp columns by default. When the
 * host is enabled the width is divided by the column width and truncated (1000 px over 380 px
 * gives 2, and anything narrower than one column gives 0); otherwise the result is 1.
 */
package com.syteria.reader.ui.general;

import android.content.Context;

import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;

public class ColumnUtil {

	public static int getColumnCount(Context context, int containerWidth) {
	    return computeColumnCount(context, containerWidth, DensityUtil.dipToPx(context, 380));
    }

    public static int computeColumnCount(Context context, int containerWidth, int columnWidth) {
        if (ReaderEnvironment.getInstance().isHostEnabled()) {
    		return containerWidth / columnWidth;
    	} else {
    		return 1;
    	}
    }
}
