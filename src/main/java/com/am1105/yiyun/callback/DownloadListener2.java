/*
 * Callback for the start of a download and its progress, given as a length.
 */
package com.am1105.yiyun.callback;

public interface DownloadListener2 {

    void onStart();

    void onProgress(long currentLength);
}
