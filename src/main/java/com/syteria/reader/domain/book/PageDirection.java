/*
 * The four directions, horizontal and vertical, in which pages can advance.
 */
package com.syteria.reader.domain.book;

public enum PageDirection {

    LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP,
}
