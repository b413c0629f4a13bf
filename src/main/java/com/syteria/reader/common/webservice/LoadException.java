/*
 * Checked exception type that adds no fields or behaviour of its own.
 */
package com.syteria.reader.common.webservice;

public class LoadException extends Exception {

}
