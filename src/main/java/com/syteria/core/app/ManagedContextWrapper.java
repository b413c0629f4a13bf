/*
 * ContextWrapper around an Activity that acts as a ComponentHost. getComponent searches only its
 * local ComponentStack, which addLocalComponent fills. addComponent and removeComponent go to the
 * activity's Application, which must itself be a ComponentHost, so components added that way are
 * not found by this wrapper's getComponent. findHostContext walks a context chain to the nearest
 * ComponentHost.
 */
package com.syteria.core.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

public abstract class ManagedContextWrapper extends ContextWrapper implements ComponentHost {

    private final ComponentStack componentStack = new ComponentStack();

    protected ManagedContextWrapper(Context base) {
        super(base);
    }

    /**
     * Walks outward: an Activity goes to its parent or else its Application, a Service to its
     * Application, and any other ContextWrapper to its base. The first ComponentHost found is
     * returned, and a context that is none of these ends the search with null.
     */
    public static ComponentHost findHostContext(Context context) {
        while (true) {
            if (context == null)
                return null;
            if (context instanceof ComponentHost)
                return (ComponentHost) context;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.getParent() != null)
                    context = activity.getParent();
                else
                    context = activity.getApplication();
            } else if (context instanceof Service) {
                Service service = (Service) context;
                context = service.getApplication();
            } else if (context instanceof ContextWrapper) {
                ContextWrapper wrapper = (ContextWrapper) context;
                context = wrapper.getBaseContext();
            } else {
                return null;
            }
        }
    }

    @Override
    public <T> T getComponent(Class<T> type) {
        if (type == null)
            return null;
        return (T) componentStack.findComponent((Class) type);
    }

    @Override
    public boolean addComponent(LifecycleListener component) {
        if (component == null)
            return false;
        return getApplicationHost().addComponent(component);
    }

    @Override
    public boolean removeComponent(LifecycleListener component) {
        return getApplicationHost().removeComponent(component);
    }

    public boolean addLocalComponent(LifecycleListener component) {
        return this.componentStack.addComponent(component);
    }

    @Override
    public Object getSystemService(String name) {
        // Layout inflaters handed out here use this wrapper as their context.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            // Views inflated by a cloned inflater get this wrapper as their context, so
            // findHostContext started from such a view reaches this host.
            return LayoutInflater.from(getBaseContext()).cloneInContext(this);
        }
        return super.getSystemService(name);
    }

    private final ComponentHost getApplicationHost() {
        // Casting fails with ClassCastException if the base is not an Activity or its Application
        // is not a ComponentHost.
        return (ComponentHost) getHostActivity().getApplication();
    }

    private final Activity getHostActivity() {
        return (Activity) getBaseContext();
    }

}
