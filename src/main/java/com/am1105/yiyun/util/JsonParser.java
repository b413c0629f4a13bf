/*
 * Static helpers that parse a whole server reply with fastjson and read its data field.
 */
package com.am1105.yiyun.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.bean.SchoolBean;
import com.am1105.yiyun.bean.VersionBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析服务器返回的 {"status","msg","data"}
 */
public class JsonParser {

    public static String getDataString(String json) {
        // Returns data as text, which is JSON text when data is an object or array; null when data
        // is absent.
        return JSON.parseObject(json).getString("data");
    }

    public static VersionBean parseVersion(String json) {
        JSONObject data = JSON.parseObject(json).getJSONObject("data");
        // Null when the reply has no data object.
        return data == null ? null : data.toJavaObject(VersionBean.class);
    }

    public static List<SchoolBean> parseSchoolList(String json) {
        List<SchoolBean> list = new ArrayList<>();
        JSONArray data = JSON.parseObject(json).getJSONArray("data");
        // A missing data array gives an empty list; each element is filled by
        // SchoolBean.parseJsonObject.
        for (int i = 0; data != null && i < data.size(); i++) {
            SchoolBean school = new SchoolBean();
            school.parseJsonObject(data.getJSONObject(i));
            list.add(school);
        }
        return list;
    }

    /** 无法解析时返回 null */
    public static BookListBean parseBookList(String json) {
        try {
            // Maps the whole reply, so the books arrive as data.rows. Returning null on failure
            // lets callers tell a bad reply from an empty list.
            return JSON.parseObject(json, BookListBean.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
