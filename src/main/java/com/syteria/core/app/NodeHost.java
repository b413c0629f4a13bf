package com.syteria.core.app;

/**
 * Hosts chain through getParent2, and a page enters once this chain reaches a root.
 */
public interface NodeHost {

    public ComponentHost getScope();

    public NodeHost getParent2();

    public boolean handleBack(PageNode child);

    public boolean handleUp(PageNode child);

    public boolean canGoBack(PageNode child);

    public boolean isRoot();

    /** The component of the given type that this host's scope offers, or null. */
    public default <T> T queryFeature(Class<T> type) {
        return getScope().getComponent(type);
    }
}
