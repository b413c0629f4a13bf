package com.am1105.yiyun.model;

/**
 * 当前登录用户
 */
public class User {
}
