/*
 * Gives a page node a context whose component lookup widens step by step: the node's own
 * components, then the scope of the host it is attached to, then the owner that created it, then
 * the Application. The base context is always the Activity, so every nested node shares it.
 */
package com.syteria.core.app;

import android.app.Activity;

import java.lang.ref.WeakReference;

final class PageContext extends ManagedContextWrapper {

    private final WeakReference<ComponentHost> ownerRef;
    private final PageNode page;

    protected PageContext(ComponentHost owner, PageNode page) {
        // The owner must be the Activity or another PageContext, which is unwrapped to its base
        // Activity.
        super((Activity) (owner instanceof Activity ? owner : ((PageContext) owner).getBaseContext()));

        this.ownerRef = new WeakReference<ComponentHost>(owner);
        this.page = page;
    }

    @Override
    public <T> T getComponent(Class<T> clazz) {
        T component;

        // 1.从本地获取
        component = super.getComponent(clazz);
        if (component != null) {
            return component;
        }

        // 2.从所附着Host的域获取
        ComponentHost applicationHost = getApplicationHost();
        if (applicationHost != null) {
            component = applicationHost.getComponent(clazz);
        }
        if (component != null) {
            return component;
        }

        // 3.从所属的Owner获取
        ComponentHost ownerHost = getHostActivity();
        // Skipped when the owner is the scope already queried in step 2. The owner is held weakly,
        // so this step is also skipped once it has been collected.
        if (ownerHost != null && ownerHost != applicationHost) {
            component = ownerHost.getComponent(clazz);
        }
        if (component != null) {
            return component;
        }

        // 4.从Application获取
        ComponentHost applicationScope = getApplicationScope();
        assert(applicationScope != null);
        if (applicationScope != null) {
            component = applicationScope.getComponent(clazz);
        }
        if (component != null) {
            return component;
        }

        // Reached only when no scope offers the type, so null is returned.
        return component;
    }

    private final Activity getActivity() {
        return (Activity) getBaseContext();
    }

    // 获取该节点附着的Host的域
    private final ComponentHost getApplicationHost() {
        NodeHost host = page.getHost();
        return (host == null) ? null : host.getScope();
    }

    // 获取该节点所属对象的域
    private final ComponentHost getHostActivity() {
        return ownerRef.get();
    }

    // Application的域
    private final ComponentHost getApplicationScope() {
        return (ComponentHost) getActivity().getApplication();
    }
}
