/*
 * Walks the TocNode tree that a subclass supplies, to step between table-of-contents entries and
 * to find the entry for a position. Only enabled nodes are visited, and a disabled node's children
 * are skipped with it. Neighbours are chosen by level, not by identity with the start node.
 */
package com.syteria.reader.domain.book;

public abstract class TocNavigator {

    public abstract String getName2();

    public abstract void setName(String name);

    protected TocNavigator() {
    }

    public abstract TocNode[] getRoots();

    public TocNode findPrev(TocNode startNode) {
        if (startNode == null)
            return null;
        return findNextIn(getRoots(), startNode);
    }

    public TocNode findNext(TocNode startNode) {
        if (startNode == null)
            return null;

        return findPrevIn(getRoots(), startNode);
    }

    protected TocNode findNextIn(TocNode[] nodes, TocNode startNode) {
        assert nodes != null;
        assert nodes.length > 0;
        TocNode node = null;
        // Walks from the last node backwards and searches a node's children before the node
        // itself: with A at level 1 holding B and C at level 2, and a start at level 2, C and B
        // fail and A is returned.
        for (int i = nodes.length - 1; i >= 0; --i) {
            if (nodes[i].isEnabled()) {
                if (nodes[i].getChildCount() > 0)
                    node = findNextIn(nodes[i].getChildren(), startNode);
                if (node != null)
                    return node;
                if (nodes[i].getLevel() < startNode.getLevel())
                    node = nodes[i];
                if (node != null)
                    return node;
            }
        }
        return null;
    }

    protected TocNode findPrevIn(TocNode[] nodes, TocNode startNode) {
        assert nodes != null;
        assert nodes.length > 0;
        TocNode node = null;
        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i].isEnabled()) {
                // Pre-order from the first node: a node is tested before its children, so the
                // first enabled node whose level exceeds the start node's wins.
                if (nodes[i].getLevel() > startNode.getLevel()) {
                    node = nodes[i];
                }
                if (node != null) {
                    return node;
                }
                if (nodes[i].getChildCount() > 0)
                    node = findPrevIn(nodes[i].getChildren(), startNode);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    protected TocNode findLeaf(TocNode[] nodes, Leaf seg) {
        assert nodes != null;
        assert seg != null;
        assert nodes.length > 0;
        TocNode cur = null;
        // Stops at the first enabled match, so cur is the enabled node just before it: with A, B,
        // C where B matches, cur is A; it is null if the first enabled node matches, and the last
        // node if none do.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].isEnabled()) {
                if (matches(nodes[i], seg))
                    break;
                cur = nodes[i];
            }
        }
        if (cur != null) {
            TocNode tn = null;
            if (cur.getChildren().length > 0
                    && (tn = findLeaf(cur.getChildren(), seg)) != null)
                return tn;
        }
        return cur;
    }

    protected abstract boolean matches(TocNode tn, Leaf seg);

    public abstract TocNode findByType(Tile tile);
}
