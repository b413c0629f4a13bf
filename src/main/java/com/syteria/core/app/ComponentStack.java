/*
 * Holds LifecycleListener components in a synchronized list, newest at the front, with at most one
 * instance of any exact class. Lookups scan from the front, so among components matching a type,
 * the one added most recently wins.
 */
package com.syteria.core.app;

import java.util.LinkedList;

class ComponentStack {

	private final LinkedList<LifecycleListener> components;

	public ComponentStack() {
		this.components = new LinkedList<LifecycleListener>();
	}

	/**
	 * Matches subclasses and implementations too, so asking for a supertype returns the first
	 * assignable component from the front; a null type finds nothing.
	 */
	public final synchronized LifecycleListener findComponent(Class<? extends LifecycleListener> type) {
		if (type == null)
			return null;
		for (LifecycleListener c: components) {
			if ((type.isAssignableFrom(c.getClass())))
				return c;
		}
		return null;
	}

	public final synchronized boolean addComponent(LifecycleListener component) {
		if (component == null)
			return false;
		// pop the existing component at first
		this.components.remove(component);
		// if exists component with same type, ignore adding
		for (LifecycleListener c: components)
			if (c.getClass() == component.getClass())
				return false;
		// Adding at the front lets newer components win in findComponent; an already present
		// component is taken out first and so moves to the front.
		components.addFirst(component);
		return true;
	}

	public final synchronized boolean removeComponent(LifecycleListener component) {
		// A null component counts as removed and returns true, unlike addComponent, which returns
		// false for null.
		if (component == null)
			return true;
		return components.remove(component);
	}

	public final synchronized void clear() {
		this.components.clear();
	}

}
