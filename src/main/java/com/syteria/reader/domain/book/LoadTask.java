/*
 * A base for reference-counted load jobs that share a LayoutSettings and a Semaphore. acquire and
 * release each change the count and add one permit, so a thread waiting on the semaphore wakes
 * after either one. setId assigns the id and tells every listener registered at that moment.
 */
package com.syteria.reader.domain.book;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class LoadTask.
 */
public abstract class LoadTask {

    /** The loader. */
    protected final LayoutSettings loader;

    /** The semaphore. */
    protected final Semaphore semaphore;

    public boolean active = true;

    public boolean paused = false;

    public boolean finished = false;

    /** The reference count. */
    private final AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Instantiates a new load task.
     * 
     * @param loader
     *            the loader
     */
    public LoadTask(LayoutSettings loader, Semaphore semaphore) {
        this.loader = loader;
        this.semaphore = semaphore;
    }

    /**
     * Gets the ref count.
     * 
     * @return the ref count
     */
    public int getRefCount() {
        return refCount.get();
    }

    private int id = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // The id starts at -1 and may be set once; the assert checks that only when assertions are
        // enabled.
        assert this.id == -1;
        this.id = id;
        // Listeners run while the list is locked, so onAssigned must not add or remove listeners:
        // changing a LinkedList while iterating it throws ConcurrentModificationException.
        synchronized (listeners) {
            for (LoadListener listener : listeners)
                listener.onAssigned(this, this.id);
        }
    }

    private LinkedList<LoadListener> listeners = new LinkedList<LoadListener>();

    public void addListener(LoadListener listener) {
        assert listener != null;
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoadListener listener) {
        assert listener != null;
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Acquire.
     */
    public void acquire() {
        refCount.incrementAndGet();
        semaphore.release();
    }

    /**
     * Release.
     */
    public void release() {
        refCount.decrementAndGet();
        semaphore.release();
    }
}
