/*
 * Checks that merging a second list into a history list keeps one row per book. The list helper
 * wraps a JSON rows array in the data envelope and parses it with fastjson.
 */
package com.am1105.yiyun.bean;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

public class BookListBeanTest {

    private static BookListBean list(String rows) {
        return JSON.parseObject("{\"data\":{\"rows\":" + rows + "}}", BookListBean.class);
    }

    @Test
    public void historyMergedWithShelfKeepsEachBookOnce() {
        BookListBean history = new BookListBean(JSON.parseObject("{\"data\":{\"rows\":[{\"id\":1,\"name\":\"a\"}]}}",
                BookHistoryListBean.class));
        // Book 1 is in both lists. The asserts expect two rows with "b" at index 1, so history's
        // own row stays first, the duplicate is dropped and the new book is appended.
        history.copyAnotherData(list("[{\"id\":2,\"name\":\"b\"},{\"id\":1,\"name\":\"a\"}]"));
        assertEquals(2, history.getData().getRows().size());
        assertEquals("b", history.getData().getRows().get(1).getName());
    }
}
