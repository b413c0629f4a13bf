/*
 * Keeps a CustomWebView for each instance and stores a context in a static field that every
 * construction overwrites.
 */
package com.syteria.reader.ui.general;

import android.content.Context;

public class WebViewHelper {

    private static Context appContext;

    private final CustomWebView webView;

    public WebViewHelper(Context appContext, CustomWebView webView) {
        WebViewHelper.appContext = appContext;
        this.webView = webView;
    }

}
