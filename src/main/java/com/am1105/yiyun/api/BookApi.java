/*
 * Builds GET parameter maps and passes them with an ApiUrls path to the inherited requestGet,
 * along with the caller's request code and c listener. Every method except getClassList sends the
 * inherited token, and the list requests also send offset 1 and a page size. getClassList sends no
 * parameters and uses ApiUrls.learnPlanTypeFour as its request code.
 */
package com.am1105.yiyun.api;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import zuo.biao.library.a.c;

public class BookApi extends ApiClient {

    /**
     * 图书搜索
     */
    public static void searchBooks(String keyWord, int requestCode, c requestListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        // A null or empty keyword leaves the parameter out entirely instead of sending an empty
        // value.
        if (!TextUtils.isEmpty(keyWord)) {
            params.put("keyword", keyWord);
        }
        // Page size Integer.MAX_VALUE with offset 1, the same pair getShelfBooks sends;
        // getBookList sends 400 and the notice list 200.
        params.put("pageSize", Integer.MAX_VALUE);
        params.put("offset", 1);
        requestGet(params, ApiUrls.bookListPath, requestCode, requestListener);
    }

    public static void getShelfBooks( int requestCode, c requestListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("pageSize", Integer.MAX_VALUE);
        params.put("offset", 1);
        requestGet(params,  ApiUrls.recentReadHistoryPath, requestCode, requestListener);
    }

    public static void getBookList(int requestCode, c requestListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("pageSize", 400);
        params.put("offset", 1);
        requestGet(params, ApiUrls.myBookShelfPath, requestCode, requestListener);
    }

    /**
     * 获取系统消息
     */
    public static void getBookChapters(int requestCode, c requestListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("pageSize", 200);
        params.put("offset", 1);
        requestGet(params, ApiUrls.noticeListPath, requestCode, requestListener);
    }

    /**
     * 消息标记为已读
     */
    public static void markNoticeRead(int noticeId, int requestCode, c requestListener) {
        Map<String, Object> params = new HashMap<>();
        // Only the notice id and token are sent, with no paging values.
        params.put("noticeId", noticeId);
        params.put("token", token);
        requestGet(params, ApiUrls.noticeReadPath, requestCode, requestListener);
    }

    public static void getClassList(c requestListener) {
        requestGet(null, ApiUrls.classStudentsListPath, ApiUrls.learnPlanTypeFour, requestListener);
    }
}
