/*
 * Mutable single-value box. hasValue treats a stored null the same as no value, and the
 * no-argument constructor starts empty.
 */
package com.syteria.reader.common;

public class Holder<T> {
    private T value;

    public Holder() {
        this(null);
    }

    public Holder(T v) {
        value = v;
    }
    
    public boolean hasValue() {
        return value != null;
    }

    public T get() {
        return value;
    }

    public void set(T v) {
        value = v;
    }

    public void clear() {
        value = null;
    }
}
