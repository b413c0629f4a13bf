/*
 * Subclass of DrawFilter that keeps two separate integer id lists, one of allowed ids and one of
 * excluded ids. Callers append ids to either list and query them by membership.
 */
package com.syteria.reader.ui.reading;

import android.graphics.DrawFilter;

import java.util.LinkedList;

public class IdListDrawFilter extends DrawFilter {
    /**
     * Duplicates are kept, and each lookup compares boxed Integer values with equals while
     * scanning the whole list.
     */
    private final LinkedList<Integer> allowedIds = new LinkedList<Integer>();
    private final LinkedList<Integer> excludedIds = new LinkedList<Integer>();
    private int state = 0;

    public IdListDrawFilter() {
    }

    public void addAllowedId(int id) {
        allowedIds.add(id);
    }

    public void addExcludedId(int id) {
        excludedIds.add(id);
    }

    public boolean isAllowed(int id) {
        return allowedIds.contains(id);
    }

    public boolean isExcluded(int id) {
        return excludedIds.contains(id);
    }

}
