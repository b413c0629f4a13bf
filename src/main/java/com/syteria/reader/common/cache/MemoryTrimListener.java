package com.syteria.reader.common.cache;

/**
 * Notified by BitmapCache.trimMemory from a snapshot, outside its listener lock, before
 * System.gc() runs.
 */
public interface MemoryTrimListener {
    public static enum TrimLevel {
        OutOfMemory, // we are out of memory now, trimit
        ApplicationExit, // application is going to exit
    }

    void onMemoryTrim(TrimLevel trimLevel);
}
