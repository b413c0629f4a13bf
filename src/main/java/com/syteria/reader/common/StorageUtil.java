/*
 * Helpers for external storage: one reports whether storage is not mounted, and one builds the
 * covers cache path by joining PathManager's root and covers paths.
 */
package com.syteria.reader.common;

import android.os.Environment;

import com.syteria.storage.PathManager;

import java.io.File;

public class StorageUtil {

    public static boolean isExternalStorageUnmounted() {
        return !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getCachePath() {
        return PathManager.getInstance().getRootPath() + File.separator + PathManager.getInstance().getCoversPath();
    }
}
