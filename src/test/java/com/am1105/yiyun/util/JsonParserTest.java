/*
 * Feeds JsonParser replies shaped as a status plus a data member, and checks that schools, the
 * version record and the book list are read from data. A reply without data gives an empty school
 * list or a null version, and text that is not JSON gives a null book list.
 */
package com.am1105.yiyun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.bean.SchoolBean;
import com.am1105.yiyun.bean.VersionBean;

import org.junit.Test;

import java.util.List;

public class JsonParserTest {

    @Test
    public void schoolsAndVersionComeFromData() {
        // The second school has no memo and is still read, with its id and name.
        List<SchoolBean> schools = JsonParser.parseSchoolList(
                "{\"status\":\"true\",\"data\":[{\"id\":3,\"name\":\"一中\",\"memo\":\"东街\"},{\"id\":5,\"name\":\"二中\"}]}");
        assertEquals(2, schools.size());
        assertEquals(5, schools.get(1).id);
        assertEquals("二中", schools.get(1).name);
        // Without a data member the school list comes back empty rather than null, while the
        // version below comes back null.
        assertTrue(JsonParser.parseSchoolList("{\"status\":\"true\"}").isEmpty());

        VersionBean v = JsonParser.parseVersion("{\"status\":\"true\",\"data\":{\"versionName\":\"2.0.0\","
                + "\"downloadurl\":\"http://h/a.apk\",\"forceUpdate\":true}}");
        assertEquals("2.0.0", v.versionName);
        assertTrue(v.forceUpdate);
        assertNull(JsonParser.parseVersion("{\"status\":\"true\"}"));
    }

    @Test
    public void bookListReadsRowsAndRefusesGarbage() {
        BookListBean list = JsonParser.parseBookList("{\"status\":\"true\",\"data\":{\"rows\":[{\"id\":7,\"name\":\"书\","
                + "\"categoryName\":\"小说\",\"readDuration\":30}],\"total\":1}}");
        // Book fields are read through getters, and id and readDuration are boxed Integers, hence
        // Integer.valueOf in the asserts.
        BookListBean.DataAll.BookInfo book = list.getData().getRows().get(0);
        assertEquals(Integer.valueOf(7), book.getId());
        assertEquals("小说", book.getCategoryName());
        assertEquals(Integer.valueOf(30), book.getReadDuration());
        // Input that does not parse gives null instead of an exception reaching the caller.
        assertNull(JsonParser.parseBookList("not json"));
    }
}
