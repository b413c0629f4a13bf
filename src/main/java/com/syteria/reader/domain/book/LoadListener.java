package com.syteria.reader.domain.book;

/**
 * The listener interface for receiving the id assigned to a load task.
 */
public interface LoadListener {

    /**
     * On assigned.
     * 
     * @param task
     *            the task
     * @param id
     *            the id
     */
    void onAssigned(LoadTask task, long id);
}
