/*
 * Adds a typed value to the code and message of BaseResult.
 */
package com.syteria.reader.common.webservice;

public class Result<T> extends BaseResult {

    public T value;

}
