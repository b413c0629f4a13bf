/*
 * Combines LifecycleListener and StringFilter into one type without adding methods.
 */
package com.syteria.reader.ui;

import com.syteria.core.app.LifecycleListener;
import com.syteria.core.app.StringFilter;

public interface ReaderComponent extends LifecycleListener, StringFilter {

}
