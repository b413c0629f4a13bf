/*
 * Static helpers shared by screens. openBook gives the listener a local file for a book, from
 * BookFileManager when it is already downloaded or through FileDownloader otherwise. openReader
 * chooses a reader by file extension and, for EPUB, registers a one-shot static listener that
 * reports reading time. The rest show text dialogs, split seconds into hours and minutes, compare
 * dotted versions and read the app's version name.
 */
package com.am1105.yiyun.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.am1105.yiyun.R;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.storage.BookFileManager;
import com.syteria.reader.QzReaderActivity;
import com.syteria.reader.ui.reading.ReadingPage;
import com.velrevio.ReaderLauncher;

import java.io.File;

public class CommonUtils {

    /** 已下载的书直接打开, 否则下载到书籍目录 */
    public static void openBook(Context context, BookListBean.DataAll.BookInfo book, FileDownloader.DownloadListener2 listener) {
        BookFileManager files = BookFileManager.getInstance();
        // Unboxes the id, so the book must have one.
        int id = book.getId().intValue();
        if (files.isBookDownloaded(id, book.getFilePath())) {
            // Here the listener runs on the caller's thread; after a download, FileDownloader
            // calls it on its own thread.
            listener.onSuccess(new File(files.getBookFilePath(id, book.getFilePath())));
            return;
        }
        FileDownloader.getInstance().downloadFile(book.getFilePath(), files.getBookDir().getAbsolutePath(),
                files.buildFileName(id, book.getFilePath()), listener);
    }

    /** EPUB 用 QzReader 阅读器打开 (关书时把这次的阅读时长报给服务器, 没有书号的书不报), 其他格式用 FBReader 打开 */
    public static void openReader(Context context, String bookPath, BookListBean.DataAll.BookInfo book) {
        // The check is case-insensitive, so Book.EPUB also opens in QzReader.
        if (bookPath.toLowerCase().endsWith(".epub")) {
            // A static field holds one listener at a time. Opening another book replaces it, and
            // the listener clears the field on its first report, so each opening reports once.
            ReadingPage.statListener = book.getId() == null ? null : new ReadingPage.ReadingRecordListener() {
                @Override
                public void onReadingRecorded(float progress, long duration, long totalDuration, String pages) {
                    ReadingPage.statListener = null;
                    // The (long) cast drops the fraction of progress, so 42.9 becomes 42.
                    AccountApi.saveReadProgress(book.getId(), duration, pages, (long) progress, null);
                }
            };
            context.startActivity(new Intent(context, QzReaderActivity.class).putExtra("bookPath", bookPath));
        } else {
            // Casts context to Activity, so callers opening non-EPUB files must pass an Activity.
            ReaderLauncher.startOpenActivity((Activity) context, book.getName(), book.getCover(), ReaderLauncher.language, bookPath);
        }
    }

    public static void openUserAgreement(Context context) {
        showText(context, R.string.user_agreement, R.string.user_agreement_text);
    }

    public static void openPrivacyPolicy(Context context) {
        showText(context, R.string.privacy_policy, R.string.privacy_policy_text);
    }

    private static void showText(Context context, int title, int text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /** 秒数 → {小时, 分钟} */
    public static String[] formatDuration(int seconds) {
        // 3725 seconds gives {"1", "2"}: 3725/3600 = 1 and 125/60 = 2, and the leftover 5 seconds
        // are dropped.
        return new String[]{String.valueOf(seconds / 3600), String.valueOf(seconds % 3600 / 60)};
    }

    /** 按点分隔的数字逐段比较, 服务器版本更高时为 true */
    public static boolean isVersionNewer(String serverVersion, String localVersion) {
        if (serverVersion == null || localVersion == null) return false;
        String[] s = serverVersion.trim().split("\\."), l = localVersion.trim().split("\\.");
        // The shorter version is padded with 0, so 1.2 against 1.2.0 is false, and 1.10 against
        // 1.9 is true since 10 > 9.
        for (int i = 0; i < Math.max(s.length, l.length); i++) {
            int a = i < s.length ? parseInt(s[i]) : 0, b = i < l.length ? parseInt(l[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int parseInt(String s) {
        try {
            // Non-digits are dropped first, so 3beta gives 3; a segment with no digits, or too
            // many for an int, gives 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
