// Stand-in for ZBLibrary's BaseApplication (obfuscated name kept): the app's Application base.
package zuo.biao.library.base;

import com.syteria.reader.ReaderApp;

import zuo.biao.library.observer.ObserverManager;

public class a_2 extends ReaderApp {
    /** the observers of the app */
    protected ObserverManager c_6;
}
