// Stand-in for ZBLibrary's Log helper (obfuscated name kept), handing on to android.util.Log.
package zuo.biao.library.d;

import android.util.Log;

public class e {
    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void a(Object msg) {
        Log.d("ZBLibrary", String.valueOf(msg));
    }
}
