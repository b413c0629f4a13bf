/*
 * Serializable holder for a book's unique id, title and cover address.
 */
package com.syteria.reader.common.webservice.book;

public class BookInfo extends BookBase {

    public String mBookUuid;
    public String mTitle;
    public String mCoverUri;

}
