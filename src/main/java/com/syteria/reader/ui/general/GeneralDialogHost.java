/*
 * Marker interface that gives dialog hosts the lifecycle listener contract and adds no members.
 */
package com.syteria.reader.ui.general;

import com.syteria.core.app.LifecycleListener;

public interface GeneralDialogHost extends LifecycleListener {

}
