// Stand-in for androidx.lifecycle.LiveData: values are handed to the observers on the main thread while
// their owner (an activity or fragment) is not destroyed; a new observer gets the latest value.
package androidx.lifecycle;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private final Map<Observer<? super T>, LifecycleOwner> observers = new LinkedHashMap<>();
    private Object value = NOT_SET;
    private final Handler main = new Handler(Looper.getMainLooper());

    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        observers.put(observer, owner);
        if (value != NOT_SET) main.post(new Runnable() {
            @Override
            public void run() {
                deliver(observer);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(Observer<? super T> observer) {
        LifecycleOwner owner = observers.get(observer);
        if (owner == null) return;
        Activity activity = owner instanceof Activity ? (Activity) owner
                : owner instanceof android.app.Fragment ? ((android.app.Fragment) owner).getActivity() : null;
        if (activity != null && activity.isDestroyed()) {
            observers.remove(observer);
            return;
        }
        observer.onChanged((T) value);
    }

    /** Sets the value on the main thread; from another thread it is posted there. */
    protected void setValue(final T newValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    setValue(newValue);
                }
            });
            return;
        }
        value = newValue;
        for (Observer<? super T> o : observers.keySet().toArray(new Observer[0])) deliver(o);
    }
}
