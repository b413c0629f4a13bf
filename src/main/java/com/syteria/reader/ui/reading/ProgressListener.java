package com.syteria.reader.ui.reading;

/**
 * Reports progress as an index out of a total.
 */
public interface ProgressListener {
    
    /**
     * @param index Progress index.
     * @param total Total progress.
     */
    public void onProgress(int index, int total);
    
}
