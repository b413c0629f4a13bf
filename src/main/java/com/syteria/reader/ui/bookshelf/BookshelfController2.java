/*
 * Lifecycle listener contract adding header enabling and a local book scan.
 */
package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.LifecycleListener;

public interface BookshelfController2 extends LifecycleListener {

    public void setHeaderEnabled(boolean enabled);

    public void scanLocalBooks();
}
