/*
 * Empty abstract base type with no members or behaviour.
 */
package com.syteria.reader.domain.book;

public abstract class PageBase {
}
