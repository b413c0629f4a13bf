/*
 * Tracks whether the screen is on by receiving the system screen-on and screen-off broadcasts,
 * then notifying the registered listeners after each one. install creates the single instance,
 * which registers itself with the given context in its constructor. screenOn starts true until the
 * first broadcast arrives.
 */
package com.syteria.reader.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedList;

public class ScreenStatusMonitor extends BroadcastReceiver {
    public interface ScreenListener {
        void onScreenStateChanged();
    }

    private final Context context;
    private boolean screenOn = true;
    private final LinkedList<ScreenListener> listeners = new LinkedList<ScreenStatusMonitor.ScreenListener>();

    protected ScreenStatusMonitor(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.context.registerReceiver(this, filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch sets the flag and then notifies every listener, even when the state did not
        // change; actions other than these two are ignored.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
            notifyListeners();
        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            notifyListeners();
        }
    }

    // singleton
    private static ScreenStatusMonitor instance = null;

    public static void install(Context context) {
        // These checks run only when assertions are enabled; they expect the main thread and a
        // first call.
        assert Thread.currentThread() == Looper.getMainLooper().getThread();
        assert instance == null;

        instance = new ScreenStatusMonitor(context); 
    }

    private void notifyListeners() {
        for (ScreenListener listener : listeners) {
            listener.onScreenStateChanged();
        }
    }


}
