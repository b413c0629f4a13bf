/*
 * An abstract span bounded by two TilePage ends that subclasses supply through getMin and getMax;
 * every geometric test compares those ends with TilePage ordering methods. The state checks stack:
 * isPending needs isValid, which needs isLoading, which needs isNotCached.
 */
package com.syteria.reader.domain.book;

import org.json.JSONObject;

public abstract class Box extends Tile {

    public abstract TilePage getMin();

    public abstract TilePage getMax();

    public JSONObject toJson() {
        return null;
    }

    public boolean isInside() {
        assert isNotCached();
        if (isCached())
            return false;
        return getMin().isAfterOrEqual(getMax());
    }

    public boolean containsBox(Box box) {
        TilePage p0 = getMin();
        TilePage p1 = getMax();
        TilePage q0 = box.getMin();
        TilePage q1 = box.getMax();

        // Both ends are inclusive, so a box contains itself.
        return p0.isBeforeOrEqual(q0) && p1.isAfterOrEqual(q1);
    }

    public boolean containsPoint(TilePage point) {
        TilePage p0 = getMin();
        TilePage p1 = getMax();
        // Half-open: a point equal to the min is inside, one equal to the max is not.
        return p0.isBeforeOrEqual(point) && p1.isAfter(point);
    }

    public boolean overlaps(Box box) {
        TilePage p0 = getMin();
        TilePage p1 = getMax();
        TilePage q0 = box.getMin();
        TilePage q1 = box.getMax();

        // Takes the later of the two mins and the earlier of the two maxes, and overlaps only if
        // the first lies strictly before the second; for ends 1,5 and 5,9 that is 5 before 5,
        // which is false, so boxes that only touch do not overlap.
        return (p0.isBefore(q0) ? q0 : p0).isBefore((p1.isBefore(q1) ? p1 : q1));
    }

    @Override
    public boolean isLoading() {
        if (!isNotCached())
            return false;

        return getMin().isLoading() && getMax().isLoading();
    }

    @Override
    public boolean isValid() {
        if (!isNotCached())
            return false;

        if (!isLoading())
            return false;
        return getMin().isValid() && getMax().isValid();
    }

    @Override
    public boolean isPending() {
        if (!isValid())
            return false;
        return getMin().isPending() || getMax().isPending();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Box))
            return false;
        Box r = (Box) o;

        if (!getMin().equals(r.getMin()))
            return false;

        if (!getMax().equals(r.getMax()))
            return false;
        return true;
    }
}
