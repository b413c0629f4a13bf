/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.syteria.reader.ui.reading;

public class ReadingStub {

}
