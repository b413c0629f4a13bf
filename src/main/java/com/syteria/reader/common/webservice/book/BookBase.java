/*
 * Empty serializable base type for the book data classes.
 */
package com.syteria.reader.common.webservice.book;

import java.io.Serializable;

public class BookBase implements Serializable {

}
