/*
 * Holds a numeric status code, zero by default, and an optional message.
 */
package com.syteria.reader.common.webservice;

public class BaseResult {

    public int code = 0;

    public String message = null;

}
