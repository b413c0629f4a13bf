/*
 * Holds a value together with a separate set flag, so null can be a real value; getOrDefault
 * returns the default only when nothing was ever set or copied in.
 */
package com.syteria.core.util;

/**
 * A value that may be unset.
 */
public class ValueHolder<T> {
	private T value = null;
	private boolean set = false;

	public ValueHolder() {
	}

	public ValueHolder(ValueHolder<T> other) {
		copyFrom(other);
	}

	public boolean hasValue() {
		return set;
	}

	public void setValue(T newValue) {
		value = newValue;
		set = true;
	}

	public void copyFrom(ValueHolder<T> other) {
		value = other.value;
		set = other.set;
	}

	public T getOrDefault(T defaultValue) {
		return set ? value : defaultValue;
	}
}
