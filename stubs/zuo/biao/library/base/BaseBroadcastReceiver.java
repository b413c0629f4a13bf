// Stand-in for ZBLibrary's BaseBroadcastReceiver: registering a receiver for a list of actions.
package zuo.biao.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class BaseBroadcastReceiver {
    public static BroadcastReceiver a(Context context, BroadcastReceiver receiver, String[] actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        context.registerReceiver(receiver, filter);
        return receiver;
    }
}
