package com.am1105.yiyun.activity.data;

/**
 * 登录数据来源(服务器); 登录请求由 AccountApi 发出
 */
public class RemoteDataSource {
}
