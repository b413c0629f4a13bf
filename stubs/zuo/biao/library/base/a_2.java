// Stand-in for ZBLibrary's BaseApplication (obfuscated name kept): the app's Application base.
package zuo.biao.library.base;

import android.app.Application;

import zuo.biao.library.observer.ObserverManager;

public class a_2 extends Application {
    /** the observers of the app */
    protected ObserverManager c_6;
}
