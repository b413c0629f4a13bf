/*
 * Holds a book list as data.rows and builds it in three ways: empty, from the book list inside
 * reading data, or by sharing another bean's data. copyAnotherData appends books whose id is not
 * already present. BookInfo is the row type, also used by ReadDataBean, and it is a multi-item
 * entity whose item type is viewType.
 */
package com.am1105.yiyun.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍列表: {"data":{"rows":[书籍]}}
 */
public class BookListBean implements Serializable {
    /**
     * Null after the no-argument constructor or when copied from null.
     */
    private DataAll data;

    public BookListBean() {
    }

    /** 阅读数据中的书籍列表 */
    public BookListBean(ReadDataBean readData) {
        // Always ends with a non-null DataAll, whose rows stay empty when any part of readData is
        // missing.
        data = new DataAll();
        if (readData != null && readData.getData() != null && readData.getData().getBookList() != null) {
            data.rows.addAll(readData.getData().getBookList());
        }
    }

    /** 阅读历史或书架的列表 */
    public BookListBean(BookListBean other) {
        if (other != null) {
            // Shares the same DataAll object, so a change made through either bean is seen by
            // both.
            data = other.data;
        }
    }

    /** 把另一个列表中没有的书(按id)加到本列表后面 */
    public void copyAnotherData(BookListBean other) {
        if (data == null) data = new DataAll();
        if (data.rows == null) data.rows = new ArrayList<>();
        if (other == null || other.data == null || other.data.rows == null) return;
        // Each incoming book is checked against every current row, including rows just added, so
        // mine [1,2] plus other [2,3,3] gives [1,2,3]. An incoming book with a null id never
        // matches, so it is always added.
        for (DataAll.BookInfo book : other.data.rows) {
            boolean found = false;
            for (DataAll.BookInfo mine : data.rows) {
                if (mine.id != null && mine.id.equals(book.id)) found = true;
            }
            if (!found) data.rows.add(book);
        }
    }

    public DataAll getData() {
        return data;
    }

    public void setData(DataAll data) {
        this.data = data;
    }

    public static class DataAll implements Serializable {
        /**
         * Starts empty, but setRows can replace it with null.
         */
        private List<BookInfo> rows = new ArrayList<>();

        public List<BookInfo> getRows() {
            return rows;
        }

        public void setRows(List<BookInfo> rows) {
            this.rows = rows;
        }

        /**
         * 书籍; viewType: 1 分类标题, 2 行分隔, 3 书籍, 4 分类结尾空白
         */
        public static class BookInfo implements Serializable, MultiItemEntity {
            public int viewType;
            /**
             * Nullable. openBook unboxes it and needs a value, while openReader treats null as no
             * reading report.
             */
            private Integer id;
            private String name;
            private String cover;
            private String author;
            private String introduction;
            private String categoryName;
            /**
             * openBook uses this as the download URL and passes it to BookFileManager to name the
             * local file.
             */
            private String filePath;
            private Integer readDuration;

            @Override
            public int getItemType() {
                return viewType;
            }

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getCover() {
                return cover;
            }

            public void setCover(String cover) {
                this.cover = cover;
            }

            public String getAuthor() {
                return author;
            }

            public void setAuthor(String author) {
                this.author = author;
            }

            public String getIntroduction() {
                return introduction;
            }

            public void setIntroduction(String introduction) {
                this.introduction = introduction;
            }

            public String getCategoryName() {
                return categoryName;
            }

            public void setCategoryName(String categoryName) {
                this.categoryName = categoryName;
            }

            public String getFilePath() {
                return filePath;
            }

            public void setFilePath(String filePath) {
                this.filePath = filePath;
            }

            public Integer getReadDuration() {
                return readDuration;
            }

            public void setReadDuration(Integer readDuration) {
                this.readDuration = readDuration;
            }
        }
    }
}
