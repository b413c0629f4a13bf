/*
 * Builds intents aimed at one fixed package and moves Book and Bookmark objects through them as
 * string extras produced by BookSerializer, with EXTRA_BOOK and EXTRA_BOOKMARK as default keys.
 * Each put method has a matching get method that reads the string extra under the same key and
 * deserializes it; the BookCreator passed to getBook decides which Book subclass is built.
 */
package org.telvirix.android.intent;

import android.content.Intent;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.BookCreator;
import org.geometerplus.fbreader.book.BookSerializer;
import org.geometerplus.fbreader.book.Bookmark;

public abstract class ReaderIntents {
    public static Intent createIntent(String action) {
        // setPackage limits delivery to components of that one package.
        return new Intent(action).setPackage("com.example.ebookviewer");
    }

    public static void putBookExtra(Intent intent, String key, Book book) {
        // The book travels as a string made by BookSerializer; read it back with the same key.
        intent.putExtra(key, BookSerializer.serialize(book));
    }

    public static void putBook(Intent intent, Book book) {
        putBookExtra(intent, EXTRA_BOOK, book);
    }

    public static <B extends Book> B getBookExtra(Intent intent, String key, BookCreator<B> builder) {
        return BookSerializer.deserializeBook(intent.getStringExtra(key), builder);
    }

    public static <B extends Book> B getBook(Intent intent, BookCreator<B> builder) {
        return getBookExtra(intent, EXTRA_BOOK, builder);
    }

    public static void putBookmarkExtra(Intent intent, String key, Bookmark bookmark) {
        intent.putExtra(key, BookSerializer.serialize(bookmark));
    }

    public static void putBookmark(Intent intent, Bookmark bookmark) {
        putBookmarkExtra(intent, EXTRA_BOOKMARK, bookmark);
    }

    public static Bookmark getBookmarkExtra(Intent intent, String key) {
        return BookSerializer.deserializeBookmark(intent.getStringExtra(key));
    }

    public static Bookmark getBookmark(Intent intent) {
        return getBookmarkExtra(intent, EXTRA_BOOKMARK);
    }

    /**
     * Default keys used by putBook/getBook and putBookmark/getBookmark; writer and reader must
     * agree on them.
     */
    public static final String EXTRA_BOOK = "fbreader.book";
    public static final String EXTRA_BOOKMARK = "fbreader.bookmark";
}
