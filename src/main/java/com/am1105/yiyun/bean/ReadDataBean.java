/*
 * Holds reading statistics: a book count, a total duration and a per-book list, all null until
 * set.
 */
package com.am1105.yiyun.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 阅读数据: 读过的书数, 总时长(秒), 每本书的阅读时长
 */
public class ReadDataBean implements Serializable {
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    public static class DataDTO implements Serializable {
        private Integer totalBookCount;
        private Integer totalDuration;
        /**
         * Entries are BookInfo, the same type as BookListBean rows, so BookListBean(ReadDataBean)
         * adds them directly to its list.
         */
        private List<BookListBean.DataAll.BookInfo> bookList;

        public Integer getTotalBookCount() {
            return totalBookCount;
        }

        public void setTotalBookCount(Integer totalBookCount) {
            this.totalBookCount = totalBookCount;
        }

        public Integer getTotalDuration() {
            return totalDuration;
        }

        public void setTotalDuration(Integer totalDuration) {
            this.totalDuration = totalDuration;
        }

        public List<BookListBean.DataAll.BookInfo> getBookList() {
            return bookList;
        }

        public void setBookList(List<BookListBean.DataAll.BookInfo> bookList) {
            this.bookList = bookList;
        }
    }
}
