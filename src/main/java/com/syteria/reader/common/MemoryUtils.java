package com.syteria.reader.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Memory related helper functions
 * 
 */
public final class MemoryUtils {
    /**
     * Version of {@link Bitmap#createBitmap(int, int, android.graphics.Bitmap.Config)} that, on an
     * OutOfMemoryError, invokes System.gc(), waits briefly and tries once more.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            runGc();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
            }
            // This second attempt is not caught, so a second OutOfMemoryError reaches the caller.
            bitmap = Bitmap.createBitmap(width, height, config);
        }
        return bitmap;
    }

    /**
     * Version of {@link BitmapFactory#decodeStream(InputStream)} that, when decoding fails while more than
     * 80% of the Java heap is in use, invokes System.gc(), waits briefly and, if the stream supports
     * mark/reset, decodes again from the start.
     */
    public static Bitmap decodeStreamSafely(Context context, InputStream InputStream) {
        boolean markable = InputStream.markSupported();
        if (markable) {
            InputStream.mark(Integer.MAX_VALUE);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(InputStream);
        if (bitmap == null && markable) {
            long heapVMUsed = getDalvikPss(context);
            // Example: 230 MB used against a 256 MB class is about 0.90, above 0.8, so the decode
            // is retried.
            if ((float) heapVMUsed / getMemoryClassBytes(context) > 0.8f) {
                runGc();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e2) {
                }
                // The retry reads the same stream again from the start, reset to the mark.
                try {
                    InputStream.reset();
                } catch (IOException e3) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(InputStream);
            }
        }
        return bitmap;
    }

    /** @return Java heap memory used by the app */
    public static long getDalvikPss(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int id = android.os.Process.myPid();
        // The array holds one entry, matching the single pid passed in.
        android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[] /* pids */{ id });
        android.os.Debug.MemoryInfo memoryInfo = memoryInfoArray[0];

        // dalvikPss: the proportional set size for the dalvik heap.
        // Say 3 apps use the same shared memory of 39KB, the dalvikPss of each app will be 13KB (=39KB/3)
        long heapUsed = memoryInfo.dalvikPss * 1024L;
        return heapUsed;
    }

    /** @return Java heap memory that the app can request to use */
    public static long getMemoryClassBytes(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // The value is in megabytes. Example: 256 becomes 268,435,456 bytes.
        long memoryClassMegaBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();
        long memoryClassBytes = memoryClassMegaBytes * 1024 * 1024;
        return memoryClassBytes;
    }


    public static void runGc() {
        System.gc();
    }

}
