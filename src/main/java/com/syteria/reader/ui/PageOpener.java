/*
 * A reader component that can push a page, with or without animation.
 */
package com.syteria.reader.ui;

import com.syteria.core.app.PageNode;

public interface PageOpener extends ReaderComponent {

    boolean pushPageAnimated(PageNode child, Runnable callback);

    boolean pushPage(PageNode child);

}
