// Stand-in for the com.syteria kernel (native renderer): a point of a book's table of contents,
// reached through its handle (QzeBook.getTocRoot, GetChildByIndex).
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzNative;

import java.util.ArrayList;
import java.util.List;

public class QzeTocPointWrapper {
    /** One TOC point as read from the book's NCX or nav document. */
    static class Point {
        String title = "";
        /** A name in the book's zip with its #fragment, if any. */
        String dest = "";
        final int depth;
        final List<Point> children = new ArrayList<>();
        long handle;

        Point(int depth) {
            this.depth = depth;
        }
    }

    private final Point point;

    public QzeTocPointWrapper(long handle) {
        point = QzNative.handle(handle);
    }

    public int GetChildCount() {
        return point.children.size();
    }

    public long GetChildByIndex(int index) {
        Point child = point.children.get(index);
        if (child.handle == 0) {
            child.handle = QzNative.newHandle(child);
        }
        return child.handle;
    }

    public int GetDepth() {
        return point.depth;
    }

    /** The destination file, without its fragment. */
    public String GetDest() {
        int hash = point.dest.indexOf('#');
        return hash < 0 ? point.dest : point.dest.substring(0, hash);
    }

    /** The fragment of the destination (an element id in the file), or "". */
    public String getDestPortionId() {
        int hash = point.dest.indexOf('#');
        return hash < 0 ? "" : point.dest.substring(hash + 1);
    }

    public String GetTitle() {
        return point.title;
    }

    public boolean IsContentValid() {
        return !point.dest.isEmpty();
    }
}
