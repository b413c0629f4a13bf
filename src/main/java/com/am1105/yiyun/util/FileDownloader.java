/*
 * Each downloadFile call starts its own thread, writes to name.part, renames it to name when the
 * stream ends, and calls the listener from that thread. Cancellation is a counter: a download
 * records the value when it is requested and stops once cancel has raised it. So cancel stops
 * every download requested before it and none requested after. A stopped download deletes its part
 * file and reports nothing.
 */
package com.am1105.yiyun.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载: 在后台线程下载到 dir/name, 回调也在后台线程
 */
public class FileDownloader {

    public interface DownloadListener {
        void onSuccess(File file);

        /** progress 0~1 */
        void onProgress(float progress, long total, String fileUrl);

        void onError(Exception e);
    }

    /** onSuccess 转给 onFinish, 两者任选其一覆盖 */
    public abstract static class DownloadListener2 implements DownloadListener {
        @Override
        public void onSuccess(File file) {
            onFinish(file);
        }

        public void onFinish(File file) {
        }
    }

    private static FileDownloader instance;
    private final AtomicInteger cancelCount = new AtomicInteger();

    public static synchronized FileDownloader getInstance() {
        if (instance == null) instance = new FileDownloader();
        return instance;
    }

    public void downloadFile(final String url, final String dir, final String name, final DownloadListener listener) {
        // Read on the caller's thread, so a cancel made before the thread starts still stops this
        // download.
        final int startCount = cancelCount.get();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, name);
                File part = new File(dir, name + ".part");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
                    // The length is -1 when the server sends none, and then no progress is
                    // reported.
                    long total = conn.getContentLengthLong();
                    new File(dir).mkdirs();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[16384];
                        long done = 0;
                        // Cancellation is checked after each read of up to 16 KB.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            if (cancelCount.get() != startCount) throw new IOException("cancelled");
                            out.write(buf, 0, n);
                            done += n;
                            // 8192 of 32768 bytes reports 0.25.
                            if (total > 0) listener.onProgress(done / (float) total, total, url);
                        }
                    }
                    if (!part.renameTo(file)) throw new IOException("cannot save " + file);
                    listener.onSuccess(file);
                } catch (Exception e) {
                    part.delete();
                    // An exception thrown by the listener's onSuccess also lands here and is
                    // reported through onError.
                    if (cancelCount.get() == startCount) listener.onError(e);
                }
            }
        }, "FileDownloader").start();
    }

    /** 取消正在进行的下载 */
    public void cancel() {
        cancelCount.incrementAndGet();
    }
}
