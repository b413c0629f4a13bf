/*
 * Adds nothing to LifecycleListener; BookshelfBasePage implements it as a shelf-specific lifecycle
 * type.
 */
package com.syteria.reader.ui.bookshelf;

import com.syteria.core.app.LifecycleListener;

public interface BookshelfCallback extends LifecycleListener {
}
