/*
 * Holds the user info response: a status string and a data object with name, school id, school
 * name and phone number, each read and written through its own getter and setter.
 */
package com.am1105.yiyun.bean;

import java.io.Serializable;

/**
 * 用户信息: {"status","data":{"name","schoolId","schoolName","telphone"}}
 */
public class UserInfoBean implements Serializable {
    private String status;
    private DataDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    public static class DataDTO implements Serializable {
        private String name;
        /**
         * A primitive int, so it reads 0 rather than null when never set.
         */
        private int schoolId;
        private String schoolName;
        /**
         * The name is kept as spelled, matching the key shown in the class comment.
         */
        private String telphone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSchoolId() {
            return schoolId;
        }

        public void setSchoolId(int schoolId) {
            this.schoolId = schoolId;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public void setSchoolName(String schoolName) {
            this.schoolName = schoolName;
        }

        public String getTelphone() {
            return telphone;
        }

        public void setTelphone(String telphone) {
            this.telphone = telphone;
        }
    }
}
