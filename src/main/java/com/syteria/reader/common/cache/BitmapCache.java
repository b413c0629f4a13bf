/*
 * Static bitmap helpers: size arithmetic, canvas size limits, saving to files, capturing a view,
 * and creating or decoding bitmaps through decodeWithRetry. Each create or decode method wraps its
 * platform call in a BitmapProvider. decodeWithRetry can then run it once and, after an
 * OutOfMemoryError or (when a context is given) a null result, run it a second time. Before that
 * retry it can ask the listeners in the static list to release memory. trimMemory calls those
 * listeners from a snapshot taken under the list's lock and then requests garbage collection.
 */
package com.syteria.reader.common.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class BitmapCache {

    /**
     * Copied under its own lock in trimMemory, so listener callbacks run without holding it.
     */
    private static final LinkedList<MemoryTrimListener> listeners = new LinkedList<MemoryTrimListener>();

    private BitmapCache () {
    }

    /**
     * Get bitmap bytes count.<br>
     * This is the RAM for bitmap, without bother the mDensity. 
     */
    public static int byteCount(int width, int height, Bitmap.Config config) {
        // For example, 100 x 50 in RGB_565 is 100 * 50 * 2 = 10000 bytes. The product is an int,
        // so a byte total past Integer.MAX_VALUE wraps around.
        int bpp = bytesPerPixel(config);
        return width * height * bpp;
    }

    /**
     * Get bitmap bytes count.<br>
     * This is the RAM for bitmap, without bother the mDensity.
     */
    public static int byteCount(Bitmap bitmap) {
        if (bitmap == null) return 0;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        int bpp = bytesPerPixel(config);
        return w * h * bpp;
    }

    public static int bytesPerPixel(Bitmap.Config config) {
        int bpp;
        // Any config not listed is counted as 4 bytes per pixel; the assert checks for ARGB_8888
        // only when assertions are enabled.
        switch (config) {
        case ALPHA_8:
            bpp = 1;
            break; // one alpha
        case ARGB_4444:
        case RGB_565:
            bpp = 2;
            break; // two bytes for color
        case ARGB_8888:
        default:
            assert (config == Bitmap.Config.ARGB_8888);
            bpp = 4;
            break; // three colors, one alpha
        }
        return bpp;
    }


    public static int maxBitmapWidth(Canvas canvas) {
        // Canvas reports its limit only from API 14, so older versions assume a fixed 2048 pixels.
        int MAX_MAX_LIMIT = 2048;
        int maxWidth = MAX_MAX_LIMIT;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            maxWidth = canvas.getMaximumBitmapWidth();
        }
        return maxWidth;
    }


    public static int maxBitmapHeight(Canvas canvas) {
        int MAX_MAX_LIMIT = 2048;
        int maxHeight = MAX_MAX_LIMIT;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            maxHeight = canvas.getMaximumBitmapHeight();
        }
        return maxHeight;
    }

    /**
     * A null path returns false without touching the disk. Any Throwable while opening or
     * compressing gives false, and the partly written file is then deleted. Errors from close are
     * ignored, so a successful compress still returns true.
     */
    public static final boolean saveToFile(Bitmap bmp, File path, Bitmap.CompressFormat format, int quality) {
        if (path == null) {
            return false;
        }

        boolean success = false;

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(path));
            success = compressTo(bmp, bos, format, quality);
        } catch (Throwable e) {
            success = false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Throwable e) {
                }
            }
        }

        // delete failed file
        if (!success) {
            path.delete();
        }

        return success;
    }

    public static final boolean compressTo(Bitmap bmp, OutputStream outputStream, Bitmap.CompressFormat format,
            int quality) {
        boolean success = false;

        try {
            // compress returns false when it cannot encode; any Throwable, such as the
            // NullPointerException from a null bitmap, is also turned into false.
            success = bmp.compress(format, quality, outputStream);
        } catch (Throwable e) {
            success = false;
        }

        return success;
    }

    public static Bitmap captureView(View view) {
        // Clearing focus and pressed state keeps that highlighting out of the captured image.
        view.clearFocus();
        view.setPressed(false);

        // Build the drawing cache with a transparent background, copy it, then restore the view's settings.
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);

        // A cache built with a different background colour is dropped, so the rebuild uses the
        // transparent one.
        if (color != 0) {
            view.destroyDrawingCache();
        }

        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();

        // Even on failure, the view's original caching flag and background colour are restored
        // before returning null.
        if (cacheBitmap == null) {
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
            return null;
        }

        // The cache bitmap belongs to the view and is freed by destroyDrawingCache below, so the
        // result is made by copyBitmap first.
        Bitmap bitmap = copyBitmap(cacheBitmap);

        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }

    public static Bitmap createBitmapWithRetry(int width, int height, Bitmap.Config config) {
        // Keeps retrying after an OutOfMemoryError, invoking System.gc() and waiting a little longer each time.
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        Bitmap bitmap = null;
        int trial = 0;
        // Each pass is two attempts, because createBitmap already retries once inside
        // decodeWithRetry and only the second OutOfMemoryError reaches this catch. Waits grow to
        // 50 ms, 100 ms, 150 ms and so on, with no limit on the number of passes.
        for (;;) {
            try {
                bitmap = createBitmap(width, height, config);
                return bitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                try {
                    System.gc();
                    Thread.sleep(50 * (trial + 1));
                } catch (InterruptedException ignore) {
                }
                trial++;
            }
        }
    }

    /**
     * Passes a null context, so only an OutOfMemoryError triggers the retry; sizes below 1 are
     * raised to 1.
     */
    public static Bitmap createBitmap(final int width, final int height, final Bitmap.Config config) {
        return decodeWithRetry(null, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config);
            }
        }, null);
    }

    public static Bitmap createBitmapFromPixels(final int[] pixels, final int width, final int height, final Bitmap.Config config) {
        return decodeWithRetry(null, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                return Bitmap.createBitmap(pixels, Math.max(width, 1), Math.max(height, 1), config);
            }
        }, null);
    }

    public static Bitmap copyBitmap(final Bitmap bitmap) {
        return decodeWithRetry(null, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                return Bitmap.createBitmap(bitmap);
            }
        }, null);
    }

    /**
     * Without a context, a null decode is returned as is and not retried.
     */
    public static Bitmap decodeStream(final InputStream stream, final BitmapFactory.Options options) {
        return decodeStream(null, stream, options);
    }

    /**
     * The options also go to decodeWithRetry, so a bounds-only decode returns after one attempt.
     */
    public static Bitmap decodeStream(final Context context, final InputStream stream, final BitmapFactory.Options options) {
        return decodeWithRetry(context, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        }, options);
    }

    public static Bitmap decodeResource(Context context, int id) {
        return decodeResource(context, id, null);
    }

    public static Bitmap decodeResource(final Context context, final int resId, final BitmapFactory.Options options) {
        return decodeWithRetry(context, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                return BitmapFactory.decodeResource(context.getResources(), resId, options);
            }
        }, options);
    }

    /**
     * Decodes with default options; each attempt opens the file again by name.
     */
    public static Bitmap decodeFile(Context context, final String filename) {
        return decodeWithRetry(context, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                return BitmapFactory.decodeFile(filename);
            }
        }, null);
    }

    public static Bitmap decodeByteArray(Context context, byte[] data, int offset, int length) {
        return decodeByteArray(context, data, offset, length, null);
    }

    public static Bitmap decodeByteArray(final Context context, final byte[] data, final int offset, final int length, final BitmapFactory.Options options) {
        return decodeWithRetry(context, new BitmapProvider() {
            @Override
            public Bitmap provide() {
                // From API 16 a caller-supplied inBitmap is passed through for reuse. Otherwise,
                // from API 11, inBitmap is cleared on the caller's own options object before
                // decoding, so the caller sees it null afterwards.
                if (Build.VERSION.SDK_INT >= 16) {
                    if (options != null && options.inBitmap != null)
                        return BitmapFactory.decodeByteArray(data, offset, length, options); // reuse bitmap
                }
                if (options != null && Build.VERSION.SDK_INT >= 11) {
                    options.inBitmap = null; // not reuse
                }
                return BitmapFactory.decodeByteArray(data, offset, length, options);
            }
        }, options);
    }

    private static Bitmap decodeWithRetry(Context context, BitmapProvider provider, BitmapFactory.Options options) {
        // On a failed decode or an OutOfMemoryError, trims memory when needed and tries once more.

        Bitmap bitmap = null;

        try {
            bitmap = provider.provide();

            // A bounds-only decode returns null by design, so it is not treated as a failure.
            if (options != null && options.inJustDecodeBounds) {
                return bitmap;
            }

            // Without a context, a null result is returned directly. With one, listeners are asked
            // to trim only above 90% heap use: for example, 470 MB PSS against a 512 MB class is
            // 0.92 and trims, while 460 MB is 0.898 and does not. The second provide call runs
            // either way.
            if (bitmap == null && context != null) {
                long vmPss = getDalvikPss(context);
                if ((float) vmPss / getMemoryClassBytes(context) > 0.9f) {
                    BitmapCache.trimMemory(MemoryTrimListener.TrimLevel.OutOfMemory);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                bitmap = provider.provide();
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            BitmapCache.trimMemory(MemoryTrimListener.TrimLevel.OutOfMemory);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
            }
            bitmap = provider.provide();
            return bitmap;
        }
    }

    private static long getDalvikPss(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[] { pid });
        android.os.Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
        // dalvikPss is reported in kilobytes, so it is multiplied by 1024 to compare in bytes with
        // getMemoryClassBytes.
        long vmPss = memoryInfo.dalvikPss * 1024L;
        return vmPss;
    }

    private static long getMemoryClassBytes(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes, and from Honeycomb the large class is used; for
        // example, 512 becomes 536870912 bytes, with long arithmetic avoiding int overflow.
        long memoryClassBytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass()) * 1024L * 1024L;
        return memoryClassBytes;
    }

    public static void trimMemory(MemoryTrimListener.TrimLevel trimLevel) {
        LinkedList<MemoryTrimListener> copy = null;
        synchronized (listeners) {
            copy = new LinkedList<MemoryTrimListener>(listeners);
        }
        // Listeners run on the caller's thread outside the lock, so a listener may change the list
        // without disturbing this loop.
        for (MemoryTrimListener listener : copy) {
            listener.onMemoryTrim(trimLevel);
        }
        System.gc();
    }

    /**
     * A deferred bitmap source, so decodeWithRetry can repeat the same operation.
     */
    private interface BitmapProvider {
        Bitmap provide();
    }

}
