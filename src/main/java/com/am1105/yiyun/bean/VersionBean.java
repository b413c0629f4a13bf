/*
 * Serializable holder for the result of the latest-APK-version query, made of public fields with
 * no parsing of its own.
 */
package com.am1105.yiyun.bean;

import java.io.Serializable;

/**
 * 查询APK最新版本结果
 */
public class VersionBean implements Serializable {
    public String downloadurl;
    public boolean forceUpdate;
    public String platform;
    public int publishStatus;
    public String versionName;
    public int visitorloginflag;
}
