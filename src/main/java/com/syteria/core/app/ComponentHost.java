/*
 * Lookup of a component by type, plus adding and removing components.
 */
package com.syteria.core.app;

public interface ComponentHost {

	<T> T getComponent(Class<T> type);

	boolean addComponent(LifecycleListener component);

	boolean removeComponent(LifecycleListener component);

}
