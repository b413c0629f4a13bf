package org.telvirix.android.intent;

import android.content.Intent;

import org.geometerplus.fbreader.a.c;
import org.geometerplus.fbreader.a.e;
import org.geometerplus.fbreader.a.k;
import org.geometerplus.fbreader.a.x;

public abstract class ReaderIntents {
    public static Intent createIntent(String action) {
        // Restricting the package means only that app can receive the intent.
        return new Intent(action).setPackage("com.example.ebookviewer");
    }

    public static void putBookExtra(Intent intent, String key, e book) {
        // The book travels as a string made by x.a; read it back with the same key.
        intent.putExtra(key, x.a(book));
    }

    public static void putBook(Intent intent, e book) {
        putBookExtra(intent, EXTRA_BOOK, book);
    }

    /**
     * Builds the result from the stored string using builder.
     */
    public static <B extends org.geometerplus.fbreader.a.a_2> B getBookExtra(Intent intent, String key, c.a_2<B> builder) {
        return x.a(intent.getStringExtra(key), builder);
    }

    public static <B extends org.geometerplus.fbreader.a.a_2> B getBook(Intent intent, c.a_2<B> builder) {
        return getBookExtra(intent, EXTRA_BOOK, builder);
    }

    public static void putBookmarkExtra(Intent intent, String key, k bookmark) {
        intent.putExtra(key, x.a(bookmark));
    }

    public static void putBookmark(Intent intent, k bookmark) {
        putBookmarkExtra(intent, EXTRA_BOOKMARK, bookmark);
    }

    public static k getBookmarkExtra(Intent intent, String key) {
        return x.a(intent.getStringExtra(key));
    }

    public static k getBookmark(Intent intent) {
        return getBookmarkExtra(intent, EXTRA_BOOKMARK);
    }

    /**
     * Default keys for the put and get helpers; both sides must use the same one.
     */
    public static final String EXTRA_BOOK = "fbreader.book";
    public static final String EXTRA_BOOKMARK = "fbreader.bookmark";
}
