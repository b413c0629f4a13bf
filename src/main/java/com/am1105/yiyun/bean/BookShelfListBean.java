package com.am1105.yiyun.bean;

/**
 * 我的书架: {"data":{"rows":[书籍]}}
 */
public class BookShelfListBean extends BookListBean {
}
