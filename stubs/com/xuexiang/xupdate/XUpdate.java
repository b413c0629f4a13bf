// Stand-in for XUpdate's global settings (obfuscated setter names as called): the HTTP service the app hands in.
package com.xuexiang.xupdate;

import android.app.Application;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

/**
 * One shared instance records the settings and the HTTP service; init only stores the Application.
 */
public class XUpdate {
    private static final XUpdate instance = new XUpdate();
    boolean debug, wifiOnly, isGet = true, autoMode;
    IUpdateHttpService httpService;
    Application context;

    public static XUpdate get() {
        return instance;
    }

    /** debug */
    public XUpdate d(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** isWifiOnly */
    public XUpdate b(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    /** isGet */
    public XUpdate a(boolean isGet) {
        this.isGet = isGet;
        return this;
    }

    /** isAutoMode */
    public XUpdate c(boolean autoMode) {
        this.autoMode = autoMode;
        return this;
    }

    public XUpdate setIUpdateHttpService(IUpdateHttpService service) {
        httpService = service;
        return this;
    }

    public void init(Application application) {
        context = application;
    }
}
