/*
 * Lazily created singleton that maps a book id and its listen URL to a file in the app's external
 * "Book" directory, and reports whether that file exists and how large it is. Each method derives
 * the name through buildFileName, so a file counts as a book's download only when it sits under
 * exactly that name.
 */
package com.am1105.yiyun.storage;

import android.content.Context;
import android.text.TextUtils;

import com.am1105.yiyun.application.DemoApplication;
import com.syteria.util.CommonUtils;

import java.io.File;

/**
 * 课本下载文档管理
 */
public class BookFileManager {
    private final String tag = "FileManager";
    // 单例实例（使用全局ApplicationContext）
    private static BookFileManager instance;
    private Context context;

    // ========================= 单例实例（双重检查锁） =========================
    /**
     * 私有构造，禁止外部new
     */
    private BookFileManager(Context context) {
        this.context = context;
    }

    /**
     * 单例获取方法（双重检查锁，避免重复创建）
     */
    public static BookFileManager getInstance() {
        // Double-checked creation; the Context is whatever DemoApplication.getInstance returns on
        // the first call, and it is kept for the life of the process.
        if (instance == null) {
            synchronized (BookFileManager.class) {
                if (instance == null) {
                    instance = new BookFileManager(DemoApplication.getInstance());
                }
            }
        }
        return instance;
    }

    public File getBookDir() {
        // getExternalFilesDir returns null when shared storage is unavailable.
        return context.getExternalFilesDir("Book"); // 应用私有目录
    }

    public String buildFileName(int bookId,String listenBookUrl){
        // Puts the id before the name from getFileName; for example, id 12 with a file name of
        // "x.mp3" gives "12x.mp3".
        return bookId+ CommonUtils.getFileName(listenBookUrl);
    }

    public boolean isBookDownloaded(int bookId,String listenBookUrl){
        File bookDir = getBookDir();
        String fileNameBook=buildFileName(bookId,listenBookUrl);
        return !TextUtils.isEmpty(fileNameBook)&&new File(bookDir,fileNameBook).exists();
    }

    public String getBookFilePath(int bookId,String listenBookUrl){
        File bookDir = getBookDir();
            String fileNameBook = buildFileName(bookId, listenBookUrl);
        return new File(bookDir, fileNameBook).getAbsolutePath();
    }

    /**
     * Returns 0 when the file is missing; bookId is unboxed, so a null Integer throws
     * NullPointerException.
     */
    public long getBookFileSize(Integer bookId,String listenBookUrl){
        long size=0;
        File bookDir = getBookDir();
        String fileNameBook=buildFileName(bookId.intValue(),listenBookUrl);
        if (!TextUtils.isEmpty(fileNameBook)){
            File fileBook = new File(bookDir, fileNameBook);
            if (fileBook.exists())
                size=fileBook.length();
        }
        return size;
    }

}
