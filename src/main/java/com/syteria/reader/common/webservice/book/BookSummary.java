package com.syteria.reader.common.webservice.book;

/**
 * A book as a store list shows it: BookInfo plus its description, authors and price.
 */
public class BookSummary extends BookInfo {
    public String mDescription;
    public String[] mAuthors;
    public float mPrice;
}
