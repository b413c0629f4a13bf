/*
 * Shared plumbing for the API classes. Each request helper first calls buildHeaders, which reloads
 * the token from preferences when the in-memory copy is empty. It then prefixes ApiUrls.baseUrl
 * and wraps the callback, so an expired-token reply clears the token and opens the login screen
 * instead of reaching the caller. The static token is the state that subclasses read and that the
 * setters here rewrite and persist.
 */
package com.am1105.yiyun.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.am1105.yiyun.activity.FirstActivity;
import com.am1105.yiyun.activity.ui.login.LoginActivity;
import com.am1105.yiyun.application.DemoApplication;
import com.am1105.yiyun.storage.PrefManager;

import java.util.HashMap;
import java.util.Map;

import zuo.biao.library.a.c;
import zuo.biao.library.b.b_2;
import zuo.biao.library.d.e;
import zuo.biao.library.d.i;

public class ApiClient {
    public final static String authToken = i.a();
    public static String userIdKey = "userId";
    /**
     * In-memory token; empty until reloaded from preferences or set by a login or setter.
     */
    public static String token = "";

    /**
     * Only assigns the field and logs whether it is empty; context and uid are not used.
     */
    public static void setToken(Context context, String tokenValue, String uid) {
        token = tokenValue;
        e.c("Token", "Token updated, empty: " + TextUtils.isEmpty(token));
    }

    protected static Map<String, String> buildHeaders() {
        // fall back to the stored token when none is held in memory
        if (token == null || TextUtils.isEmpty(token)) {
            String  tempToken = PrefManager.getInstance().getToken();
            if (!TextUtils.isEmpty(tempToken)) {
            }
            // Runs whether or not the stored value is empty, so the field takes whatever
            // preferences hold.
            setToken(DemoApplication.getInstance(), tempToken,"1");
        }

        // The map carries only the content type; callers put the token into the URL or params
        // themselves.
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json;charset=utf-8");
        e.c("toekn","toekn empty: " + TextUtils.isEmpty(token));
        return headers;
    }

    protected static void requestGet(Map<String, Object> params, String path, int actionTag, c callback) {
        b_2.a().a(params, buildHeaders(), ApiUrls.baseUrl + path, actionTag, wrapCallback(callback));
    }

    protected static void requestWithoutCache(Map<String, Object> params, String path, int actionTag, c callback) {
        b_2.a().a(params, buildHeaders(), ApiUrls.baseUrl + path, false, actionTag, wrapCallback(callback));
    }

    protected static void postRequest(Map<String, Object> params, String path, boolean showToast, int actionTag,
                                      c callback) {
        b_2.a().b(params, buildHeaders(), ApiUrls.baseUrl + path, showToast, actionTag, wrapCallback(callback));
    }

    // an expired token clears it and sends the user back to the login screen
    private static c wrapCallback(c callback) {
        return new c() {
            @Override
            public void a(int actionTag, String result, Boolean isSuccess) {
                e.a(result);
                // Matched on a fixed text prefix of the raw result; in that case the caller's
                // callback is not called.
                if (result.startsWith("token\u5931\u6548")) {
                    updateToken("");
                    Toast.makeText(FirstActivity.appContext,"\u8ba4\u8bc1\u51fa\u9519,\u8bf7\u91cd\u65b0\u767b\u5f55",Toast.LENGTH_SHORT).show();
                    Intent intent  = LoginActivity.newIntent(DemoApplication.getInstance());
                    // Required because the activity is started from the application context rather
                    // than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DemoApplication.getInstance().startActivity(intent);

                } else if (callback != null) {
                    callback.a(actionTag, result, isSuccess);
                }
            }
        };
    }

    // the stored token is "userId_token" when both parts are present
    protected static void setUserAndToken( String newUserId, String newToken ) {
        userIdKey = newUserId;

        // For example ("42", "abc") stores "42_abc", while an empty id or token stores newToken
        // alone, so ("42", "") stores "" and ("", "abc") stores "abc".
        if("".equals(newToken) || "".equals(newUserId)) {
            token = newToken;
        } else {
            token = newUserId+"_"+newToken;
        }
        DemoApplication.getInstance().saveToken(token);
    }

    protected static void updateToken(String token){
        // Qualified because the parameter hides the static field.
        ApiClient.token = token;
        DemoApplication.getInstance().saveToken(token);
    }

    public static void logout(Context context) {
        Intent intent = new Intent();
        intent.setAction("ACTION_EXIT_APP");
        context.sendBroadcast(intent);
        context.startActivity(LoginActivity.newIntent(context));
    }
}
