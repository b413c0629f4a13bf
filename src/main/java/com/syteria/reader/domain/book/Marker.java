/*
 * An empty abstract base type; it declares no members at all.
 */
package com.syteria.reader.domain.book;

public abstract class Marker {

}
