/*
 * Serializable school record holding id, name and memo, which parseJsonObject fills from a
 * fastjson JSONObject.
 */
package com.am1105.yiyun.bean;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/*
* 学校信息数据封装类
* */
public class SchoolBean implements Serializable {
    public int id;
    public String name;
    public String memo;

    public void parseJsonObject(JSONObject json){
        // getIntValue gives 0 when "id" is missing, while missing string fields become null.
        id = json.getIntValue("id");
        name = json.getString("name");
        memo = json.getString("memo");
    }
}
