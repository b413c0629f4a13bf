/*
 * A lifecycle listener that also supplies a PageCounter through getActiveChild.
 */
package com.syteria.reader.ui;

public interface PageCounterProvider extends com.syteria.core.app.LifecycleListener {

	PageCounter getActiveChild();
	
}
