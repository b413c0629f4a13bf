/*
 * Starts the FBReader activity for a book. openBookAtBookmark puts the book and bookmark on the
 * intent. openBook copies an asset into the app's files directory the first time, then calls
 * openBookFile. openBookFile records the path, id and a new Book in the public static fields,
 * starts FBReader with an intent that carries no extras, and finishes the caller. Those static
 * fields are the only handoff on the file-path route.
 */
package com.velrevio;

import android.app.Activity;
import android.content.Intent;

import com.velrevio.activity.OpenActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galvovik.position.PositionStore;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.telvirix.android.intent.ReaderIntents;

public class ReaderLauncher {

    /**
     * The process-wide fields below are mutable statics. They are lost when the process ends.
     */
    public static String bookPath = "";
    public static String mainPath = "";
    public static String bookId = "1";
    public static String language = "";
    public static String encoding = "";
    public static Book currentBook;
    public static LinkOpener linkOpener;
    public static OnBrightnessChangeListener brightnessListener;
    public static String coverPath = "";
    public static Boolean isOpening = false;


    /**
     * 直接打开指定的一本书
     */
    public static void openBookAtBookmark(Activity activity, Book book, Bookmark bookmark) {
        Intent intent = FBReader.defaultIntent(activity);
        ReaderIntents.putBook(intent, book);
        ReaderIntents.putBookmark(intent, bookmark);
        activity.startActivity(intent);
    }

    /**
     * 打开 assets 中的一本书，必要时先复制到 data 目录
     */
    public static void openBook(Activity activity, String filename) {
        // A file already at this path is never copied again, so later changes to the asset are not
        // picked up.
        String filepath = activity.getApplicationContext().getFilesDir().getPath() + "/" + filename;
        File file = new File(filepath);
        if (!file.exists()) {
            copyAsset(activity, filename, filepath);
        }
        // Passes the static language field, not a parameter.
        openBookFile(activity, filepath, language, filename);

    }

    public static void startOpenActivity(Activity activity, String title, String coverpath, String language, String bookpath) {
        OpenActivity.launch(activity, bookpath, title, language, coverpath);
    }

    public static void openBookFile(Activity activity, String bookpath, String language, String bookid) {
        File file = new File(bookpath);
        // If the file is missing, nothing starts and the caller stays open. The page positions
        // are cleared either way.
        if (file.exists()) {
            ReaderLauncher.bookPath = bookpath;
            // The Book's numeric id is bookid.hashCode(), so the same id string always gives the
            // same number.
            currentBook = new Book(bookid.hashCode(), bookpath, language, "utf-8", "zh_cn");
            bookId = bookid;
            Intent intent = new Intent();
            intent.setClass(activity, FBReader.class);
            activity.startActivity(intent);
            activity.finish();
        }
        PositionStore.clearCache();

    }


    // 将 assets 中的文件复制到 data 目录
    public static void copyAsset(Activity activity, String source, String output) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            activity.getAssets().list(source);
            is = activity.getAssets().open(source);
            fos = new FileOutputStream(new File(output));
            // Copies in 1 KB chunks. Any failure is printed and the partial file removed, so
            // openBookFile then starts nothing.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            is.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(fos);
            new File(output).delete();
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
    }

    /**
     * A null argument returns at once, and an IOException from close is swallowed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
