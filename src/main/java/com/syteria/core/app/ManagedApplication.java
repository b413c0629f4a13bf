/*
 * Application subclass that keeps a static instance and tracks live activities through weak
 * references. It forwards each activity callback first to its own listener lists and then to the
 * activity's event handler. From create, resume, pause and stop calls it derives a RunningState
 * and tells state listeners about each change. It is the root NodeHost and serves as its own
 * component scope, backed by a ComponentStack.
 */
package com.syteria.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagedApplication extends Application implements NodeHost, ConfigurationListener, ActivityEventListener, ActivityLifecycleListener, ComponentHost {

    /**
     * The platform creates the application, so getInstance returns null until that construction
     * has happened.
     */
    protected ManagedApplication() {
        ManagedApplication.instance = this;
    }

    /**
     * BACKGROUND is set after a create or after a stop that leaves no foreground activity,
     * FOREGROUND after any resume, and UNDERGROUND after a pause that leaves the tracked list
     * empty.
     */
    public static enum RunningState {
        UNDERGROUND, BACKGROUND, FOREGROUND
    }

    private static ManagedApplication instance = null;

    /**
     * Guards activityRefs.
     */
    private final Object stateLock = new Object();

    /**
     * onCreate2 appends, and onResume moves the activity to the end. onPause removes it, so the
     * list holds created or resumed activities that have not paused since. Weak references keep
     * this list from holding activities in memory.
     */
    private final LinkedList<WeakReference<ManagedActivity>> activityRefs = new LinkedList<WeakReference<ManagedActivity>>();

    /**
     * Copy-on-write lists iterate over a snapshot, so a listener can register or unregister during
     * dispatch without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();

    private final CopyOnWriteArrayList<ConfigurationListener> configListeners = new CopyOnWriteArrayList<ConfigurationListener>();

    private final CopyOnWriteArrayList<ActivityEventListener> eventListeners = new CopyOnWriteArrayList<ActivityEventListener>();

    private final CopyOnWriteArrayList<ActivityStateListener> runningStateListeners = new CopyOnWriteArrayList<ActivityStateListener>();

    private final ComponentStack componentStack = new ComponentStack();

    /**
     * Set on every resume and cleared only when that same activity stops.
     */
    private ManagedActivity foregroundActivity = null;

    private RunningState runningState = RunningState.UNDERGROUND;

    /**
     * Scans from the front and returns the first reference not yet cleared, skipping cleared ones
     * without removing them; it returns null when none is alive.
     */
    public final ManagedActivity getTopActivity() {
        synchronized (stateLock) {
            for (WeakReference<ManagedActivity> ref : activityRefs) {
                ManagedActivity activity = ref.get();
                if (activity == null)
                    continue;
                return activity;
            }
            return null;
        }
    }

    public final void addOnRunningStateChangedListener(ActivityStateListener listener) {
        // The assert only fires when assertions are enabled; addIfAbsent keeps a listener from
        // being registered twice.
        assert listener != null;
        runningStateListeners.addIfAbsent(listener);
    }

    public final void removeOnRunningStateChangedListener(ActivityStateListener listener) {
        runningStateListeners.remove(listener);
    }

    public static ManagedApplication getInstance() {
        return instance;
    }

    /**
     * Goes only to the activity's event handler, not to any listener list.
     */
    public final void onActivityResult(ManagedActivity activity, int requestCode, int resultCode, Intent intent) {
        assert activity != null;
        if (activity.getEventHandler() != null)
            activity.getEventHandler().onActivityResult(activity, requestCode, resultCode, intent);
    }

    @Override
    public boolean handleBack(PageNode target) {
        return target.goBack();
    }

    @Override
    public boolean handleUp(PageNode node) {
        return node.goUp();
    }

    /**
     * As the root host it reports nothing to go back to.
     */
    @Override
    public boolean canGoBack(PageNode source) {
        return false;
    }

    @Override
    public final NodeHost getParent2() {
        return null;
    }

    @Override
    public final boolean isRoot() {
        return true;
    }

    @Override
    public final ComponentHost getScope() {
        return this;
    }

    @Override
    public <T> T getComponent(Class<T> type) {
        if (type == null)
            return null;
        // The raw casts let any Class reach findComponent, which matches by assignability, so an
        // interface type also finds components that implement it.
        return (T) componentStack.findComponent((Class) type);
    }

    @Override
    public boolean addComponent(LifecycleListener component) {
        return this.componentStack.addComponent(component);
    }

    @Override
    public boolean removeComponent(LifecycleListener component) {
        return this.componentStack.removeComponent(component);
    }

    @Override
    public final void onCreate2(ManagedActivity activity, Bundle savedInstanceState) {
        assert activity != null;
        synchronized (stateLock) {
            activityRefs.add(new WeakReference<ManagedActivity>(activity));
        }
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onCreate2(activity, savedInstanceState);
        }
        updateRunningState(RunningState.BACKGROUND);
        if (activity.getEventHandler() != null)
            activity.getEventHandler().onCreate(activity, savedInstanceState);
    }

    @Override
    public final void onStop(ManagedActivity activity) {
        assert activity != null;
        // Only the stopping foreground activity clears the field, so stopping some other activity
        // leaves the FOREGROUND state alone.
        if (foregroundActivity == activity)
            foregroundActivity = null;
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onStop(activity);
        }
        if (foregroundActivity == null)
            updateRunningState(RunningState.BACKGROUND);
        if (activity.getEventHandler() != null) {
            activity.getEventHandler().onStop(activity);
        }
    }

    @Override
    public final void onResume(ManagedActivity activity) {
        assert activity != null;
        // Recorded before the list update, so a stop of this activity will clear it.
        foregroundActivity = activity;
        synchronized (stateLock) {
            // Drop cleared references and this activity, then re-add it at the end.
            ListIterator<WeakReference<ManagedActivity>> iter = activityRefs.listIterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a == null || a == activity) {
                    iter.remove();
                }
            }
            activityRefs.add(new WeakReference<ManagedActivity>(activity));
        }
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onResume(activity);
        }
        updateRunningState(RunningState.FOREGROUND);
        if (activity.getEventHandler() != null)
            activity.getEventHandler().onResume(activity);
    }

    @Override
    public final void onPause(ManagedActivity activity) {
        assert activity != null;
        synchronized (stateLock) {
            // Drop cleared references and this activity.
            ListIterator<WeakReference<ManagedActivity>> iter = activityRefs.listIterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a == null || a == activity) {
                    iter.remove();
                }
            }
        }
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onPause(activity);
        }
        // For example, with one tracked activity, pausing it empties the list and the state
        // becomes UNDERGROUND; the list is read here outside stateLock.
        if (activityRefs.isEmpty())
            updateRunningState(RunningState.UNDERGROUND);
        if (activity.getEventHandler() != null)
            activity.getEventHandler().onPause(activity);
    }

    @Override
    public void onConfigurationChanged(ManagedActivity activity, Configuration newConfig) {
        assert activity != null;
        for (ConfigurationListener listener : configListeners) {
            listener.onConfigurationChanged(activity, newConfig);
        }
        if (activity.getEventHandler() != null)
            activity.getEventHandler().onConfigurationChanged(activity, newConfig);
    }

    @Override
    public void onWindowFocusChanged(ManagedActivity activity, boolean hasFocus) {
        assert activity != null;
        for (ActivityEventListener listener : eventListeners) {
            listener.onWindowFocusChanged(activity, hasFocus);
        }
        if (activity.getEventHandler() != null)
            activity.getEventHandler().onWindowFocusChanged(activity, hasFocus);
    }

    @Override
    public boolean onKeyDown(ManagedActivity activity, int keyCode, KeyEvent event) {
        assert activity != null;
        // The first listener that returns true consumes the key, and neither later listeners nor
        // the event handler see it.
        for (ActivityEventListener listener : eventListeners) {
            if (listener.onKeyDown(activity, keyCode, event))
                return true;
        }
        if (activity.getEventHandler() != null)
            return activity.getEventHandler().onKeyDown(activity, keyCode, event);
        else
            return false;
    }

    @Override
    public boolean onKeyUp(ManagedActivity activity, int keyCode, KeyEvent event) {
        // Same first-consumer-wins dispatch as onKeyDown.
        for (ActivityEventListener listener : eventListeners) {
            if (listener.onKeyUp(activity, keyCode, event))
                return true;
        }
        if (activity.getEventHandler() != null)
            return activity.getEventHandler().onKeyUp(activity, keyCode, event);
        else
            return false;
    }

    @Override
    public boolean onBackPressed(ManagedActivity activity) {
        // A listener that returns true keeps the back press from the event handler.
        for (ActivityEventListener listener : eventListeners) {
            if (listener.onBackPressed(activity))
                return true;
        }
        if (activity.getEventHandler() != null)
            return activity.getEventHandler().onBackPressed(activity);
        else
            return false;
    }

    /**
     * Does nothing when the state is unchanged, so listeners only hear real transitions, with the
     * old and new value.
     */
    private void updateRunningState(RunningState newState) {
        RunningState oldState = runningState;
        if (oldState == newState)
            return;
        runningState = newState;
        for (ActivityStateListener listener : runningStateListeners) {
            listener.onRunningStateChanged(this, oldState, runningState);
        }
    }

    /**
     * Receives every RunningState transition made by updateRunningState.
     */
    public static interface ActivityStateListener {
        public void onRunningStateChanged(ManagedApplication app, RunningState oldState, RunningState newState);
    }

}
