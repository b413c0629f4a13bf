package com.am1105.yiyun.util;

/**
 * 应用配置
 */
public class AppConfig {
    /** 新版本的下载地址 */
    public static String defaultText;
}
