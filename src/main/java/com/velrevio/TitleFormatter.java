/*
 * Callback that builds a title string from a BookInfo.
 */
package com.velrevio;

public abstract interface TitleFormatter {
    public abstract String formatTitle(BookInfo info);
}
