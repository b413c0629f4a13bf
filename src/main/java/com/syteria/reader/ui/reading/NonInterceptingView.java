/*
 * A PageNode built with a null host whose fallback back handling always reports the back event as
 * handled.
 */
package com.syteria.reader.ui.reading;

import com.syteria.core.app.PageNode;

public class NonInterceptingView extends PageNode {
    @Override
    protected boolean handleFallbackBack() {
        return true;
    }

    protected NonInterceptingView() {
        super(null);
    }

}
