/*
 * Builds account, bookshelf and reading-progress requests from ApiUrls paths plus hand-built query
 * strings, and passes them to ApiClient's helpers, which add the base URL and wrap the callback.
 * On login or registration, ApiClient's wrapper runs first and sends an expired-token reply to the
 * login screen. This class's wrapper then stores the returned token before the caller's callback
 * runs. Several methods copy the static token into the query string at call time.
 */
package com.am1105.yiyun.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import zuo.biao.library.a.c;
import zuo.biao.library.d.d;

public class AccountApi extends ApiClient {

    public static void getSchoolList(c callback) {
        postRequest(null, ApiUrls.schoolListPath, true, 111, callback);
    }

    /**
     * Login, password login and register resolve to this private method, not ApiClient's, and
     * postRequest wraps the result a second time.
     */
    private static c wrapCallback(c callback) {
        return new c() {
            @Override
            public void a(int actionTag, String result, Boolean isSuccess) {
                if (isSuccess) {
                    // On success the string under "data" becomes the new token, stored as given
                    // without the userId_ prefix that setUserAndToken adds.
                    String newToken = d.c(result).getString("data");
                    //update token
                    updateToken(newToken);
                }

                callback.a(actionTag, result, isSuccess);
            }
        };
    }

    public static void getUserInfo(int actionTag, c callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        requestGet(params, ApiUrls.userInfoPath, actionTag, callback);
    }

    public static void getAppVersion(int actionTag, c callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("osType", 2);
        params.put("version", "1.0.0");
        requestGet(params, ApiUrls.appVersionPath, actionTag, callback);
    }

    /**
     * Clears both the user id and the token, then ApiClient.logout broadcasts the exit action and
     * opens the login screen.
     */
    public static void logoutAndExit(Context context) {
        setUserAndToken("","");
        logout(context);
    }

    public static void logoff(Context context, c callback) {
        // The query string captures the token before it is cleared below; the user and token are
        // cleared whatever the outcome.
        requestWithoutCache(null, ApiUrls.logoffPath + "?token=" + token, 11112, new c() {
            @Override
            public void a(int actionTag, String result, Boolean isSuccess) {
                setUserAndToken("", "");
                callback.a(actionTag, result, isSuccess);
            }
        });
    }

    /**
     * Null stays null, which string concatenation then writes as the text "null"; otherwise, for
     * example, "a b&c" becomes "a+b%26c". Every Java platform must support UTF-8, so the fallback
     * is not reached in practice.
     */
    private static String enc(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static void updateUserInfo(String name, String schoolId, c callback) {
        postRequest(null, ApiUrls.updateUserInfoPath + "?token=" + token + "&name=" + enc(name) + "&schoolId=" + enc(schoolId), false, 11111, callback);
    }

    public static void addToBookShelf(int bookId, c callback) {
        postRequest(null, ApiUrls.addToBookShelfPath + "?token=" + token + "&bookId=" + bookId, false, 11111, callback);
    }

    public static void myReadData(c callback) {
        postRequest(null, ApiUrls.userReadDataPath + "?token=" + token, false, 11111, callback);
    }

    /**
     * lastReadPos goes out as totalParas and tag as readCatalogs, as given; bookId 7, duration
     * 120, lastReadPos 35 and tag "3" give
     * ?token=T&bookId=7&duration=120&totalParas=35&readCatalogs=3.
     */
    public static void saveReadProgress(int bookId, long duration, String tag, long lastReadPos, c callback) {
        String params = "?token=" + token + "&bookId=" + bookId + "&duration=" + duration + "&totalParas="
                + lastReadPos + "&readCatalogs=" + tag;
        postRequest(null, ApiUrls.readBookPath + params, false, 11111, callback);
    }

    public static void loginWithSms(String telphone, String yzmCode, c callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("telphone", telphone);
        params.put("yzmCode", yzmCode);
        // Phone and code go both in the params map and, unencoded, in the query string; a
        // successful reply stores the new token.
        postRequest(params, ApiUrls.loginPath + "?telphone=" + telphone + "&yzmCode=" + yzmCode, true, 11, wrapCallback(callback));
    }

    public static void loginWithPassword(String telphone, String password, c callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("telphone", telphone);
        params.put("password", password);
        // The password travels only in the params map, while the phone is also in the query
        // string.
        postRequest(params, ApiUrls.passwordLoginPath + "?telphone=" + telphone, true, 11, wrapCallback(callback));
    }

    public static void sendLoginSms(String telphone, int tag, c callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("telphone", telphone);
        // Tag 20 selects the registration SMS path; any other value selects the login SMS path.
        String smsPath = tag == 20 ? ApiUrls.smsRegisterPath : ApiUrls.smsLoginPath;
        postRequest(params, smsPath + "?telphone=" + telphone, true, 11, callback);
    }

    public static void sendResetPasswordSms(String telphone, c callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("telphone", telphone);
        postRequest(params, ApiUrls.smsResetPasswordPath + "?telphone=" + telphone, true, 11, callback);
    }

    public static void register(String name, String schoolId, String telphone, String yzmCode, String password,
                                c callback) {
        // All five values pass through enc, so a null one is sent as the text "null".
        String url = ApiUrls.registerPath + "?name=" + enc(name) + "&schoolId=" + enc(schoolId) + "&telphone=" + enc(telphone) + "&yzmCode="
                + enc(yzmCode) + "&password=" + enc(password);
        postRequest(null, url, true, 11, wrapCallback(callback));
    }

    public static void resetPassword(String telphone, String password, String yzmCode, c callback) {
        // Only the password is encoded, and this call is not wrapped to store a token.
        String url = ApiUrls.forgetPasswordPath + "?telphone=" + telphone + "&password=" + enc(password) + "&yzmCode=" + yzmCode;
        postRequest(null, url, true, 11111, callback);
    }
}
