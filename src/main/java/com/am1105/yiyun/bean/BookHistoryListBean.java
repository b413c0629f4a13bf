package com.am1105.yiyun.bean;

/**
 * 最近阅读历史: {"data":{"rows":[书籍]}}
 */
public class BookHistoryListBean extends BookListBean {
}
