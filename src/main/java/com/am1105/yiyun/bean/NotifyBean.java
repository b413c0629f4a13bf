/*
 * Holds the notice list response: data holds rows, each a Notify with id, title, content and
 * publish time. All object fields are null until set, and isRead starts false.
 */
package com.am1105.yiyun.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 系统消息列表: {"data":{"rows":[消息]}}
 */
public class NotifyBean implements Serializable {
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    public static class DataDTO implements Serializable {
        /**
         * Null by default, unlike BookListBean's rows, so callers must check it before iterating.
         */
        private List<Notify> rows;

        public List<Notify> getRows() {
            return rows;
        }

        public void setRows(List<Notify> rows) {
            this.rows = rows;
        }

        public static class Notify implements Serializable {
            /**
             * A public field without accessors, false until set.
             */
            public boolean isRead;
            private Integer id;
            private String title;
            private String content;
            /** yyyy-MM-dd HH:mm:ss */
            private String publishDatetime;

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public String getPublishDatetime() {
                return publishDatetime;
            }

            public void setPublishDatetime(String publishDatetime) {
                this.publishDatetime = publishDatetime;
            }
        }
    }
}
